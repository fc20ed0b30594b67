package app.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.List;

/**
 * System look-ups and window settings: status bar, brightness, local address, process name, night
 * mode.
 */
public final class SystemUtils {
    private SystemUtils() {
    }

    /**
     * light = dark icons on a light status bar.
     */
    public static void setLightStatusBar(Activity activity, boolean light) {
        Window window = activity.getWindow();
        WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightStatusBars(light);
    }

    /**
     * The window's own brightness when set, else the system setting; 0-255.
     */
    public static int getScreenBrightness(Context context) {
        if (context instanceof Activity) {
            float value = ((Activity) context).getWindow().getAttributes().screenBrightness;
            // A negative value means the window follows the system. 0.5 gives Math.round(127.5) =
            // 128.
            if (value >= 0) {
                return Math.round(value * 255);
            }
        }
        // 128 when the setting can't be read. This value is already on the 0-255 scale.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
    }

    /**
     * Sets this window's brightness (0-255) without touching the system setting.
     */
    public static void setScreenBrightness(Activity activity, int brightness) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Maps 0-255 to 0-1: 255 gives 1.0, 128 about 0.50. A negative brightness hands the window
        // back to the system value.
        params.screenBrightness = brightness / 255f;
        window.setAttributes(params);
    }

    /**
     * IPv4 address of the active network (Wi-Fi or Ethernet); 127.0.0.1 when there is none.
     */
    public static String getLocalIpAddress(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = manager.getActiveNetwork();
        // getActiveNetwork is null when offline. Either null leads to 127.0.0.1.
        LinkProperties properties = network == null ? null : manager.getLinkProperties(network);
        if (properties != null) {
            for (LinkAddress linkAddress : properties.getLinkAddresses()) {
                InetAddress address = linkAddress.getAddress();
                // IPv6 addresses are skipped. The first IPv4 one in link order wins.
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    return address.getHostAddress();
                }
            }
        }
        return "127.0.0.1";
    }

    /**
     * Name of the app process with this pid, or null if it is not listed.
     */
    public static String getProcessName(Context context, int pid) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        // A null list counts as not found.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == pid) {
                    return process.processName;
                }
            }
        }
        return null;
    }

    public static boolean isDarkMode(Context context) {
        // Keeps only the night bits; UI_MODE_NIGHT_UNDEFINED counts as not dark.
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }
}
