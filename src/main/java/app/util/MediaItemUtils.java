package app.util;

import android.view.View;
import android.view.ViewGroup;

/**
 * Removes a media item's view from its container.
 */
public final class MediaItemUtils {
    private MediaItemUtils() {
    }

    /**
     * Removes the view, then runs the action.
     */
    public static void removeView(ViewGroup container, View view, Runnable then) {
        container.removeView(view);
        // then is required; a null action throws after the view is already removed.
        then.run();
    }
}
