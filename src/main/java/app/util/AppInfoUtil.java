package app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.File;

/**
 * App folders and the application's manifest meta-data.
 */
public final class AppInfoUtil {
    private AppInfoUtil() {
    }

    /**
     * The app's own folder of the type (e.g. Environment.DIRECTORY_DOWNLOADS) on shared storage.
     */
    public static File getPublicDirectory(Context context, String type) {
        // The folder is app-specific, needs no storage permission and goes on uninstall. It is
        // null when shared storage is unavailable.
        return context.getExternalFilesDir(type);
    }

    /**
     * A string &lt;meta-data&gt; of the &lt;application&gt;, or defaultValue.
     */
    public static String getString(Context context, String name, String defaultValue) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                // A numeric or boolean meta-data value is no String, so defaultValue comes back
                // for it as for a missing key.
                return info.metaData.getString(name, defaultValue);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return defaultValue;
    }
}
