/*
 * Contract for detectors that consume raw MotionEvents and expose whether a drag or a scale is in
 * progress.
 */
package app.gesture;

import android.view.MotionEvent;

public interface GestureDetector2 {
	public boolean onTouchEvent(MotionEvent ev);

	public boolean isDragging();

	public boolean isScaling();

	public void setListener(GestureListener listener);
}
