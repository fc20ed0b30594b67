package res;

import com.jalriro.tplayer.R;

/**
 * Drawable ids of the web view.
 */
public final class Drawables {
    /**
     * Same values as R.drawable; each must exist in the app's resources.
     */
    public static final int ic_orientation_auto = R.drawable.ic_orientation_auto;
    public static final int ic_orientation_landscape = R.drawable.ic_orientation_landscape;
}
