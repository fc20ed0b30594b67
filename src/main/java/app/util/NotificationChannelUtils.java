/*
 * Deletes every notification channel of the app whose id is not in the given array, so an empty
 * array deletes them all.
 */
package app.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public class NotificationChannelUtils {
  public static void deleteChannelsExcept(Context context, String[] validChannelIds) {
    final NotificationManager notificationManager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Notification channels and these NotificationManager calls exist only from Android O (API
    // 26).
    for (NotificationChannel channel : notificationManager.getNotificationChannels()) {
      String channelId = channel.getId();
      boolean isInvalidChannel = true;
      for (String validChannelId : validChannelIds) {
        // Ids must match exactly and case-sensitively to keep a channel.
        if (channelId.equals(validChannelId)) {
          isInvalidChannel = false;
        }
      }
      if (isInvalidChannel) {
        notificationManager.deleteNotificationChannel(channelId);
      }
    }
  }
}
