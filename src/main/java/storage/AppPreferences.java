/*
 * Static accessors for player settings kept in KeyValueUtil, each under a fixed key with a default
 * used when nothing is stored.
 */
package storage;

import android.content.Context;

import com.jalriro.common.util.KeyValueUtil;

public class AppPreferences {

    public static boolean isBackgroundPlaying(Context context) {
        // Stored as text, so any value other than "true" in any letter case reads as false.
        return Boolean.parseBoolean(KeyValueUtil.getString("BackgroundPlaying", "false"));
    }

    public static long getFilterFileSize() {
        return KeyValueUtil.getLong("FilterFileSize", 0L);
    }

    public static int getSubtitleFontSize() {
        return KeyValueUtil.getInt("SubtitleFontSize", 20);
    }

    public static String getSubtitleTransparency() {
        // This default matches index 4 of SettingsActivity's colors list.
        return KeyValueUtil.getString("SubtitleTransparency", "#bb000000");
    }

    public static void setBackgroundPlaying(boolean value) {
        KeyValueUtil.put("BackgroundPlaying", String.valueOf(value));
    }

    public static void setFilterFileSize(long size) {
        KeyValueUtil.put("FilterFileSize", size);
    }

    public static void setSubtitleFontSize(int fontSize) {
        KeyValueUtil.put("SubtitleFontSize", fontSize);
    }

    public static void setSubtitleTransparency(String value) {
        KeyValueUtil.put("SubtitleTransparency", value);
    }
}
