package app.gesture;

import android.annotation.TargetApi;
import android.content.Context;

/**
 * Adds computeScrollOffset, which must be called each frame to move getCurrX and getCurrY forward.
 */
@TargetApi(14)
public class IcsScroller extends GingerbreadScroller {
	public IcsScroller(Context context) {
		super(context);
	}

	@Override
	public boolean computeScrollOffset() {
		return scroller.computeScrollOffset();
	}
}
