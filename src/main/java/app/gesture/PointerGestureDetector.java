package app.gesture;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Adds pinch scaling to the drag and fling detection: each scale step goes to the listener's
 * onScale with the step's factor and focus point.
 */
@TargetApi(Build.VERSION_CODES.FROYO)
public class PointerGestureDetector extends MultiPointerGestureDetector {

	private final ScaleGestureDetector scaleDetector;

	public PointerGestureDetector(Context context) {
		super(context);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The factor is relative to the previous step, not the gesture start. Steps of 1.1
				// and 1.1 make 1.21 overall.
				listener.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				// Returning true makes the detector take this step as the base for the next
				// factor.
				return true;
			}
		});
	}

	@Override
	public boolean isScaling() {
		return scaleDetector.isInProgress();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The scale detector sees every event before the drag and fling handling; its return value
		// is ignored.
		scaleDetector.onTouchEvent(ev);
		return super.onTouchEvent(ev);
	}
}
