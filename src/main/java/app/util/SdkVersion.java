package app.util;

import android.os.Build;

/**
 * The API level of the running system.
 */
public final class SdkVersion {
    private SdkVersion() {
    }

    public static int get() {
        // Compare against Build.VERSION_CODES constants, e.g. get() >= Build.VERSION_CODES.Q.
        return Build.VERSION.SDK_INT;
    }
}
