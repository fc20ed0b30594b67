/*
 * Turns single-pointer touch events into drag and fling callbacks on a GestureListener.
 * ACTION_DOWN starts a VelocityTracker and records a baseline point. ACTION_MOVE reports drags
 * once the finger has moved past the touch slop. ACTION_UP may report a fling from the release
 * velocity, and then the tracker is recycled. Coordinates come from getActiveX and getActiveY, and
 * the lastX and lastY baseline is shared with MultiPointerGestureDetector, which overrides them.
 */
package app.gesture;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * The base non-scaling gesture detector.
 */
public class CupcakeGestureDetector implements GestureDetector2 {

	/**
	 * Must be set before the first drag, because onDrag and onFling are called on it without a
	 * null check.
	 */
	protected GestureListener listener;
	private boolean dragging;

	@Override
	public void setListener(GestureListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean isDragging() {
		return dragging;
	}

	@Override
	public boolean isScaling() {
		return false;
	}

	// Fling
	private VelocityTracker velocityTracker;
	final float minFlingVelocity;
	final float touchSlop;

	/**
	 * The baseline only moves while dragging, so the first reported delta covers the whole
	 * distance from the down point, slop included.
	 */
	float lastX;
	float lastY;

	public CupcakeGestureDetector(Context context) {
		final ViewConfiguration config = ViewConfiguration.get(context);
		minFlingVelocity = config.getScaledMinimumFlingVelocity();
		touchSlop = config.getScaledTouchSlop();
	}

	// Implemented by subclasses
	float getActiveX(MotionEvent ev) {
		throw null;
	}

	// Implemented by subclasses
	float getActiveY(MotionEvent ev) {
		throw null;
	}

	/**
	 * Only the four actions below are handled, compared against the unmasked action. Every event
	 * returns true, including the ones that are ignored.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			velocityTracker = VelocityTracker.obtain();
			if (null != velocityTracker) {
				velocityTracker.addMovement(event);
			} else {
				Log.i("CupcakeGestureDetector", "Velocity tracker is null");
			}

			lastX = getActiveX(event);
			lastY = getActiveY(event);
			dragging = false;
			break;
		}

		case MotionEvent.ACTION_MOVE: {
			float x = getActiveX(event);
			float y = getActiveY(event);
			final float dx = x - lastX;
			final float dy = y - lastY;

			if (!dragging) {
				// Use Pythagoras to see if drag length is larger than
				// touch slop
				dragging = Math.sqrt(dx * dx + dy * dy) >= touchSlop;
			}

			// With a touch slop of 8 px, a move of (3, 4) has length 5 and does not drag. A move
			// of (6, 8) has length 10, starts dragging and reports onDrag(6, 8).
			if (dragging) {
				listener.onDrag(dx, dy);

				lastX = x;
				lastY = y;

				if (velocityTracker != null) {
					velocityTracker.addMovement(event);
				}
			}
			break;
		}

		case MotionEvent.ACTION_UP: {
			if (dragging) {
				if (null != velocityTracker) {
					lastX = getActiveX(event);
					lastY = getActiveY(event);

					// Compute velocity in pixels per second
					velocityTracker.addMovement(event);
					velocityTracker.computeCurrentVelocity(1000);

					final float vX = velocityTracker.getXVelocity(), vY = velocityTracker
							.getYVelocity();

					// If the velocity is greater than minVelocity, call
					// listener
					if (Math.max(Math.abs(vX), Math.abs(vY)) >= minFlingVelocity) {
						// Velocities are passed negated, so a finger moving right (vX > 0) gives a
						// negative velocityX. Either component alone reaching the minimum is
						// enough for a fling.
						listener.onFling(lastX, lastY, -vX, -vY);
					}
				}
			}

			// Recycle Velocity Tracker
			if (null != velocityTracker) {
				velocityTracker.recycle();
				velocityTracker = null;
			}
			break;
		}

		case MotionEvent.ACTION_CANCEL: {
			// Recycle Velocity Tracker
			if (null != velocityTracker) {
				velocityTracker.recycle();
				velocityTracker = null;
			}
			break;
		}
		}

		return true;
	}

}
