package res;

import com.jalriro.tplayer.R;

/**
 * Layout ids of the web view.
 */
public final class Layouts {
    /**
     * Same values as R.layout; renaming a layout file needs a change here.
     */
    public static final int dialog_http_auth = R.layout.dialog_http_auth;
    public static final int fullscreen_player = R.layout.fullscreen_player;
}
