/*
 * Checks and requests the runtime permissions for reading media and for location, choosing the
 * storage permissions by SDK level. Below Android 13 (TIRAMISU) storage means
 * READ_EXTERNAL_STORAGE. From 13 on it means READ_MEDIA_AUDIO and READ_MEDIA_VIDEO together, with
 * images in neither set.
 */
package app.util;

import android.content.pm.PackageManager;
import android.os.Build;

import java.util.function.Consumer;

import app.activity.ActivityHost;

public class PermissionUtils {
  /**
   * 检查存储权限
   */
  public static boolean hasStoragePermission(ActivityHost host) {
    if (SdkVersion.get() < Build.VERSION_CODES.TIRAMISU) {
      return host.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
          ? false
          : true;
    } else {
      // Both media permissions must be granted, and either one missing returns false.
      if (host.checkSelfPermission(
          android.Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED
          || host.checkSelfPermission(
              android.Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
      return true;
    }
  }

  /**
   * 申请存储权限，Android 13及以上申请媒体权限
   */
  public static void requestStoragePermission(ActivityHost host, Consumer<Boolean> callback) {
    if (SdkVersion.get() < Build.VERSION_CODES.TIRAMISU) {
      host.requestPermissions(
          new String[] {android.Manifest.permission.READ_EXTERNAL_STORAGE},
          callback);
    } else {
      host.requestPermissions(
          new String[] {android.Manifest.permission.READ_MEDIA_AUDIO,
              android.Manifest.permission.READ_MEDIA_VIDEO},
          callback);
    }
  }

  public static void requestLocationPermission(ActivityHost host, Consumer<Boolean> callback) {
    // Coarse and fine location are requested together in a single request.
    host.requestPermissions(
        new String[] {android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION},
        callback);
  }
}
