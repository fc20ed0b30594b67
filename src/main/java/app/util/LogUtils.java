/*
 * Logs long messages in chunks of at most 2048 characters, so 5000 characters are written as 2048,
 * 2048 and 904. A null message throws NullPointerException.
 */
package app.util;

import android.util.Log;

public class LogUtils {
  public static void logError(String tag, String msg) {
    while (msg.length() > 2048) {
      Log.e(tag, msg.substring(0, 2048));
      msg = msg.substring(2048);
    }
    Log.e(tag, msg);
  }

  public static void logDebug(String tag, String msg) {
    while (msg.length() > 2048) {
      Log.d(tag, msg.substring(0, 2048));
      msg = msg.substring(2048);
    }
    Log.d(tag, msg);
  }
}
