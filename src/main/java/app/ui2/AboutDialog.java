/*
 * Reads the version name from the package manager and shows it under the app name in a themed
 * alert with a single OK button.
 */
package app.ui2;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;

import com.jalriro.tplayer.R;

/**
 * Shows the app name and version.
 */
public class AboutDialog {

    public static void show(Context context) {
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup throws, the dialog still shows, with this text as the version.
            version = "unknown";
        }
        new AlertDialog.Builder(context, R.style.AppTheme_AlertDialog)
                .setTitle(R.string.app_name)
                .setMessage("Version " + version)
                .setPositiveButton("OK", null)
                .show();
    }
}
