/*
 * Holds the view ids looked up inside the cast dialog layouts, such as the close button and device
 * list.
 */
package app.cast.base;

import com.jalriro.tplayer.R;

public final class CastViewIds {
    public static final int closeButton = R.id.closeButton;
    public static final int titleView = R.id.titleView;
    public static final int progressView = R.id.progressView;

    public static final int deviceList = R.id.deviceList;
}
