package app.gesture;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

public class ViewUtils {
	/**
	 * Extracts the pointer index from the action of a MotionEvent.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static int getPointerIndex(int action) {
		// The pointer index sits in the bits under ACTION_POINTER_INDEX_MASK; masking then
		// shifting yields the index of the pointer that went up or down.
		return (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	}

	/**
	 * Runs the {@link Runnable} on the next animation frame of the view.
	 */
	public static void postOnAnimationCompat(View view, Runnable runnable) {
		view.postOnAnimation(runnable);
	}
}
