/*
 * Callbacks a detector fires for drags by a pixel delta, for flings with a start point and
 * velocity, and for scaling about a focus point.
 */
package app.gesture;

public interface GestureListener {

	public void onDrag(float dx, float dy);

	public void onFling(float startX, float startY, float velocityX,
			float velocityY);

	public void onScale(float scaleFactor, float focusX, float focusY);

}
