package res;

import com.jalriro.tplayer.R;

/**
 * Style ids of the web view.
 */
public final class Styles {
    /**
     * The name differs from the style it points to, AppTheme_AlertDialog.
     */
    public static final int dialog_theme = R.style.AppTheme_AlertDialog;
}
