package t;

import com.jalriro.tplayer.R;

/**
 * Layout of the popup web view dialog.
 */
public final class DialogStyles {
    /**
     * Same value as R.layout.popup_webview; rename both together.
     */
    public static final int popupWebViewLayout = R.layout.popup_webview;
}
