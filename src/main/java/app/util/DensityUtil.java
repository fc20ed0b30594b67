package app.util;

import android.content.Context;

/**
 * Converts between dp and pixels with the display density.
 */
public final class DensityUtil {
    private DensityUtil() {
    }

    public static int dpToPx(Context context, float dp) {
        // 16 dp at density 2.75 gives 44 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int px2dp(Context context, float px) {
        // Rounding both ways means a dp to px to dp round trip can differ by one.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }
}
