/*
 * Adds computeScrollOffset on the same OverScroller: it advances the animation and returns true
 * while it is still running, so getCurrX and getCurrY are fresh after each call.
 */
package app.gesture;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class IcsScroller extends GingerbreadScroller {
	public IcsScroller(Context context) {
		super(context);
	}

	@Override
	public boolean computeScrollOffset() {
		return scroller.computeScrollOffset();
	}
}
