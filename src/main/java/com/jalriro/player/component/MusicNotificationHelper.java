/*
 * Builds, posts and removes the media-style notification with id 2000 for the music playback
 * service. buildNotification creates a silent, low-importance channel the first time it is needed.
 * It then fills in the title, the artist and an optional large icon, and links the notification to
 * the given media session. It adds four actions that send the action strings Previous, Play or
 * Pause, Next and Close to MusicService. The built notification is both posted and returned, and
 * cancelNotification removes the same id.
 */
package com.jalriro.player.component;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;

import app.player.IconIds;
import app.util.AppInfoUtil;

import org.apache.commons.lang3.StringUtils;

public class MusicNotificationHelper {
    public static void cancelNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(2000);
    }

    /**
     * mediaSession must not be null, because its token is read without a check. icon may be null,
     * in which case no large icon is set. isPlaying picks the Pause action when true and the Play
     * action otherwise.
     */
    public static Notification buildNotification(final Context context, Bitmap icon, final String title,
                                          final String artist, MediaSessionCompat mediaSession, boolean isPlaying) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created only when it is missing; later calls skip this block, so edits to
        // these settings never reach a channel that already exists.
        if (notificationManager.getNotificationChannel("MusicController") == null) {
            // no notification channel
            NotificationChannel channel = new NotificationChannel(
                    "MusicController", "MusicController", NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationManager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context.getApplicationContext(), "MusicController");
        //设置小图标
        builder.setSmallIcon(IconIds.notification);
        if(icon != null) {
            builder.setLargeIcon(icon);
        }
        //设置通知标题
        builder.setContentTitle(title);
        //设置通知内容
        builder.setContentText(artist);

        builder.setCategory(NotificationCompat.CATEGORY_TRANSPORT);

        builder.setShowWhen(false);
        builder.setAutoCancel(false);

        // The compact indices 0, 1 and 2 refer to the actions in the order they are added below:
        // Previous, Play or Pause, and Next. Close, added fourth, shows only in the expanded view.
        builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                .setShowActionsInCompactView(0,1,2)
                .setMediaSession(mediaSession.getSessionToken()));
        // The activity opened on tap is looked up by class name at run time. An empty name or a
        // failed lookup leaves the notification without a content intent, and the failure is only
        // printed.
        String activityName = AppInfoUtil.getString(context, "MusicPlayerActivity", null);
        if (StringUtils.isNotEmpty(activityName)) {
            try {
                Intent homeIntent = new Intent(context, Class.forName(activityName));
                homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                builder.setContentIntent(PendingIntent.getActivity(context, 10000, homeIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Each service action has its own request code and action string. FLAG_CANCEL_CURRENT
        // replaces any earlier PendingIntent with the same identity, so rebuilding the
        // notification refreshes these intents.
        Intent previousIntent = new Intent(context, MusicService.class);
        previousIntent.setAction("Previous");
        builder.addAction(IconIds.previous, "Previous",
                PendingIntent.getService(context, 10002, previousIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        Intent playIntent = null;
        String playTitle = null;
        int playIcon = 0;
        // Play keeps request code 10004 and Pause switches to 10003, so the two states never share
        // a request code.
        int requestCode = 10004;
        if(isPlaying) {
            playIntent = new Intent(context, MusicService.class);
            playTitle = "Pause";
            playIntent.setAction("Pause");
            playIcon = IconIds.pause;
            requestCode = 10003;
        } else {
            playIntent = new Intent(context, MusicService.class);
            playTitle = "Play";
            playIntent.setAction("Play");
            playIcon = IconIds.play;
        }
        builder.addAction(playIcon,
                playTitle, PendingIntent.getService(context, requestCode, playIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        Intent nextIntent = new Intent(context, MusicService.class);
        nextIntent.setAction("Next");
        builder.addAction(IconIds.next, "Next",
                PendingIntent.getService(context, 10005, nextIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        Intent closeIntent = new Intent(context, MusicService.class);
        closeIntent.setAction("Close");
        builder.addAction(IconIds.close, "Close",
                PendingIntent.getService(context, 10006, closeIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        Notification notification = builder.build();
        // FLAG_NO_CLEAR is added to the returned and posted instance.
        notification.flags = notification.flags | Notification.FLAG_NO_CLEAR;

        // The caller gets back a notification that is already being shown under id 2000.
        notificationManager.notify(2000, notification);
        return notification;
    }
}
