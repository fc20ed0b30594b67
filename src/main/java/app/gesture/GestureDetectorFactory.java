package app.gesture;

import android.content.Context;

/**
 * The factory class for creating the gesture detector.
 */
public final class GestureDetectorFactory {
	private GestureDetectorFactory() {}
	public static GestureDetector2 create(Context context,GestureListener listener){
		// The listener is set before returning, so callers get a detector ready for events.
		GestureDetector2 scaleDragDetector= new PointerGestureDetector(context);
		scaleDragDetector.setListener(listener);
		return scaleDragDetector;
	}
}
