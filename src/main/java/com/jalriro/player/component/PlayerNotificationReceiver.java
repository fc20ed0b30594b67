/*
 * Shows a media-style playback notification with id 1000 for a shared ExoPlayer and handles taps
 * on its buttons. setPlayback must be called first, because it stores the player and an optional
 * activity class in static fields that buildNotification and onReceive both read. Each button
 * sends a broadcast with an action string back to this receiver. onReceive maps Play, Pause,
 * Previous and Next to player calls, and maps Close to cancelling the notification and ending the
 * process.
 */
package com.jalriro.player.component;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.ExoPlayer;

import app.player.IconIds;

import org.apache.commons.lang3.StringUtils;

public class PlayerNotificationReceiver extends BroadcastReceiver {
    /**
     * The activity opened when the notification body is tapped; when it is null, no content intent
     * is set.
     */
    private static Class<?> activityClass;

    /**
     * buildNotification queries this player directly, so it must be set before that call.
     * onReceive ignores every action while it is null.
     */
    private static ExoPlayer player;

    public static void cancelNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(1000);
    }

    public static void setPlayback(Class<?> cls, ExoPlayer exoPlayer) {
        activityClass = cls;
        player = exoPlayer;
    }

    public static Notification buildNotification(final Context context, final String title,
                                          final String text, MediaSessionCompat mediaSession) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created only when it is missing, so these settings apply just once per
        // install of the channel.
        if (notificationManager.getNotificationChannel("PlayerController") == null) {
            // no notification channel
            NotificationChannel channel = new NotificationChannel(
                    "PlayerController", "PlayerController", NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationManager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context.getApplicationContext(), "PlayerController");
        //设置小图标
        builder.setSmallIcon(IconIds.notification);
        //设置通知标题
        builder.setContentTitle(title);
        //设置通知内容
        builder.setContentText(text);

        builder.setCategory(NotificationCompat.CATEGORY_TRANSPORT);

        builder.setShowWhen(false);
        builder.setAutoCancel(false);

        // The compact view shows the first three actions added below: Previous, Play or Pause, and
        // Next. Close appears only when the notification is expanded.
        builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                .setShowActionsInCompactView(0,1,2)
                .setMediaSession(mediaSession.getSessionToken()));
        if (activityClass != null) {
            Intent homeIntent = new Intent(context, activityClass);
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            builder.setContentIntent(PendingIntent.getActivity(context, 1000, homeIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        // All four broadcast intents use request code 1000 but differ in action. Because of that,
        // the system keeps them as separate PendingIntents rather than letting one replace
        // another.
        Intent previousIntent = new Intent(context, PlayerNotificationReceiver.class);
        previousIntent.setAction("Previous");
        builder.addAction(IconIds.previous, "Previous",
                PendingIntent.getBroadcast(context, 1000, previousIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        Intent playIntent = null;
        String playTitle = null;
        int playIcon = 0;
        // The button shows the player's state at build time, so the notification must be rebuilt
        // after play or pause for the label and icon to switch.
        if(player.isPlaying()) {
            playIntent = new Intent(context, PlayerNotificationReceiver.class);
            playTitle = "Pause";
            playIntent.setAction("Pause");
            playIcon = IconIds.pause;
        } else {
            playIntent = new Intent(context, PlayerNotificationReceiver.class);
            playTitle = "Play";
            playIntent.setAction("Play");
            playIcon = IconIds.play;
        }
        builder.addAction(playIcon,
                playTitle, PendingIntent.getBroadcast(context, 1000, playIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        Intent nextIntent = new Intent(context, PlayerNotificationReceiver.class);
        nextIntent.setAction("Next");
        builder.addAction(IconIds.next, "Next",
                PendingIntent.getBroadcast(context, 1000, nextIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        Intent closeIntent = new Intent(context, PlayerNotificationReceiver.class);
        closeIntent.setAction("Close");
        builder.addAction(IconIds.close, "Close",
                PendingIntent.getBroadcast(context, 1000, closeIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        Notification notification = builder.build();
        notification.flags = notification.flags | Notification.FLAG_NO_CLEAR;

        notificationManager.notify(1000, builder.build());
        return notification;
    }

    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(!StringUtils.isEmpty(action)) {
            if(player != null) {
                switch (action) {
                    case "Play":
                        player.play();
                        break;
                    case "Pause":
                        player.pause();
                        break;
                    case "Previous":
                        player.seekToPrevious();
                        break;
                    case "Next":
                        player.seekToNext();
                        break;
                    case "Close":
                        // Close removes notification 1000 and then ends the whole process with
                        // System.exit, so nothing after this call runs.
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(1000);
                        System.exit(0);
                        break;
                }
            }
        }
    }
}
