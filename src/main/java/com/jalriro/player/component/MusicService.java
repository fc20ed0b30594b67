/*
 * Plays a music queue in a foreground service and reports its state to the rest of the app.
 * Clients start it through the static helpers, each sending an action intent that onStartCommand
 * maps onto the single ExoPlayer. The player's listener and a 500 ms timer answer with broadcasts
 * under the "Music.Action" action, told apart by a "type" extra. The notification, rebuilt on song
 * changes, play-state changes and commands, keeps the service in the foreground, and a
 * MediaSessionCompat connector exposes the player to system media controls. Repeat and shuffle
 * modes are saved on every change and restored when the service is created.
 */
package com.jalriro.player.component;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson2.JSON;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.player.dto.MusicPlayListItem;

import app.util.FormatUtils;

import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;

public class MusicService extends Service {

    private static final String logTag = "MusicService";

    private ExoPlayer player;
    private MediaSessionCompat mediaSession;

    /**
     * Defaults to repeating the whole queue until onRepeatModeChanged has saved a mode.
     */
    public static int getRepeatMode() {
        return KeyValueUtil.getInt("MusicRepeatMode", Player.REPEAT_MODE_ALL);
    }

    public static boolean isShuffleEnabled() {
        return KeyValueUtil.getBoolean("MusicShuffleModeEnabled", false);
    }

    private void broadcastClose() {
        Intent intent = new Intent();
        intent.setAction("Music.Action");
        intent.putExtra("type", "Music.Type.Close");
        sendBroadcast(intent);
    }

    /**
     * Values go out in whole seconds, truncated: a position of 185999 ms is sent as 185.
     */
    private void broadcastProgress(long duration, long position) {
        Intent intent = new Intent();
        intent.setAction("Music.Action");
        intent.putExtra("type", "Music.Type.Progress");
        intent.putExtra("duration", (int)(duration/1000));
        intent.putExtra("position", (int)(position/1000));
        sendBroadcast(intent);
    }

    /**
     * The tag is the MusicPlayListItem attached when the queue was built, so receivers get that
     * item back as JSON; items without a tag send nothing.
     */
    private void broadcastSongChange(MediaItem mediaItem) {
        if (mediaItem == null || mediaItem.localConfiguration == null || mediaItem.localConfiguration.tag == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction("Music.Action");
        intent.putExtra("type", "Music.Type.SongChange");
        intent.putExtra("data", JSON.toJSONString(mediaItem.localConfiguration.tag));
        sendBroadcast(intent);
    }

    /**
     * Carries shuffle and repeat along with the play flag, so a receiver can refresh all three
     * from one message.
     */
    private void broadcastStatus(boolean isPlaying) {
        Intent intent = new Intent();
        intent.setAction("Music.Action");
        intent.putExtra("type", "Music.Type.StatusChange");
        intent.putExtra("isPlaying", isPlaying);
        intent.putExtra("shuffleEnabled", player.getShuffleModeEnabled());
        intent.putExtra("repeatMode", player.getRepeatMode());
        sendBroadcast(intent);
    }

    /**
     * Every helper here starts the service with startForegroundService, so each command lands in
     * onStartCommand, which then has to reach startForeground.
     */
    public static void sendAction(Context context, String action) {
        Intent intent = new Intent(context, MusicService.class);
        intent.setAction(action);
        context.startForegroundService(intent);
    }

    public static void startPlayList(Context context, List<MusicPlayListItem> playlist, int startIndex) {
        Intent intent = new Intent(context, MusicService.class);
        intent.setAction("PlayList");
        intent.putExtra("playList", JSON.toJSONString(playlist));
        intent.putExtra("playListIndex", startIndex);
        context.startForegroundService(intent);
    }

    /**
     * The position is in seconds; onStartCommand multiplies it by 1000 for the player.
     */
    public static void sendSeek(Context context, int position) {
        Intent intent = new Intent(context, MusicService.class);
        intent.setAction("Seek");
        intent.putExtra("position", position);
        context.startForegroundService(intent);
    }

    public static void sendRepeatMode(Context context, int repeatMode) {
        Intent intent = new Intent(context, MusicService.class);
        intent.setAction("Repeat");
        intent.putExtra("repeatMode", repeatMode);
        context.startForegroundService(intent);
    }

    public static void sendShuffleMode(Context context, boolean enable) {
        Intent intent = new Intent(context, MusicService.class);
        intent.setAction("Shuffle");
        intent.putExtra("enable", enable);
        context.startForegroundService(intent);
    }

    /**
     * Hash of the last playlist JSON; an identical list skips the rebuild and only seeks.
     */
    private String lastPlaylistMd5;

    /**
     * When there is no current item, no notification is posted or updated.
     */
    private void showForegroundNotification(boolean isPlaying) {
        MediaItem mediaItem = player.getCurrentMediaItem();
        if (mediaItem == null) {
            return;
        }

        // Artwork comes from the file's embedded picture. Any failure, including an item without a
        // local configuration, just leaves the bitmap null.
        Bitmap bitmap = null;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            Uri uri = mediaItem.localConfiguration.uri;
            retriever.setDataSource(this, uri);
            byte[] bytes = retriever.getEmbeddedPicture();
            retriever.release();
            if (bytes != null) {
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // A missing displayTitle or artist shows as empty text.
        Notification notification = MusicNotificationHelper.buildNotification(
                this,
                bitmap,
                Objects.toString(mediaItem.mediaMetadata.displayTitle, ""),
                Objects.toString(mediaItem.mediaMetadata.artist, ""),
                mediaSession,
                isPlaying
        );
        // Reusing id 2000 on every call updates the one foreground notification rather than adding
        // another.
        startForeground(2000, notification);
    }

    private Timer progressTimer;
    /**
     * Created on the thread that constructs the service, the main thread for a service, so posted
     * work runs there rather than on the timer's thread.
     */
    private Handler mainHandler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        player = new ExoPlayer.Builder(this).build();
        // CLOSEST_SYNC seeks land on the nearest sync point, trading exact position for speed.
        player.setSeekParameters(SeekParameters.CLOSEST_SYNC);
        player.setPlayWhenReady(true);
        player.setRepeatMode(getRepeatMode());
        player.setShuffleModeEnabled(isShuffleEnabled());

        player.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // Only a ready player with a current item updates the notification and status;
                // isPlaying changes during buffering or after the end are not reported here.
                if (player.getPlaybackState() == Player.STATE_READY && player.getCurrentMediaItem() != null) {
                    showForegroundNotification(isPlaying);
                    broadcastStatus(isPlaying);
                }
            }

            @Override
            public void onMediaItemTransition(MediaItem mediaItem, int reason) {
                showForegroundNotification(player.isPlaying());

                // Transitions while the player is idle, as before the first prepare(), update the
                // notification but are not broadcast.
                if (player.getPlaybackState() != Player.STATE_IDLE) {
                    broadcastSongChange(mediaItem);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                error.printStackTrace();

                // When playback falls behind a live window, the player recovers by jumping to the
                // default position and preparing again, with no message.
                if (isBehindLiveWindowError(error)) {
                    player.seekToDefaultPosition();
                    player.prepare();
                    return;
                }

                String errorMsg;

                // The message is taken from the cause first, then from the error itself, then
                // "play error". For example, a cause without a message and an error with one shows
                // the error's message.
                Throwable cause = error.getCause();
                if (cause != null) {
                    errorMsg = cause.getMessage();
                }
                else {
                    errorMsg = null;
                }

                if (StringUtils.isEmpty(errorMsg)) {
                    errorMsg = error.getMessage();
                }

                if (StringUtils.isEmpty(errorMsg)) {
                    errorMsg = "play error";
                }

                Toast.makeText(MusicService.this, errorMsg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
                // Persisting here covers every source of the change, whether a command intent or
                // the media session.
                KeyValueUtil.put("MusicRepeatMode", repeatMode);
                broadcastStatus(player.isPlaying());
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                KeyValueUtil.put("MusicShuffleModeEnabled", shuffleModeEnabled);
                broadcastStatus(player.isPlaying());
                Toast.makeText(MusicService.this, shuffleModeEnabled ? "shuffle enabled" : "shuffle disabled", Toast.LENGTH_SHORT).show();
            }


        });

        mediaSession = new MediaSessionCompat(this, logTag);

        MediaSessionConnector mediaSessionConnector = new MediaSessionConnector(mediaSession);
        mediaSessionConnector.setEnabledPlaybackActions(MediaSessionConnector.ALL_PLAYBACK_ACTIONS);

        // Supplies the session queue entry for each timeline window from the item's title, artist
        // and album metadata.
        class MediaDescriptionAdapter extends TimelineQueueNavigator {
            public MediaDescriptionAdapter(MediaSessionCompat mediaSession) {
                super(mediaSession);
            }

            @Override
            public MediaDescriptionCompat getMediaDescription(Player player, int windowIndex) {
                MediaItem mediaItem = player.getMediaItemAt(windowIndex);

                MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
                builder.setTitle(mediaItem.mediaMetadata.title);
                builder.setSubtitle(mediaItem.mediaMetadata.artist);
                builder.setDescription(mediaItem.mediaMetadata.albumTitle);
                return builder.build();
            }
        }

        mediaSessionConnector.setQueueNavigator(new MediaDescriptionAdapter(mediaSession));
        mediaSessionConnector.setPlayer(player);
        mediaSession.setActive(true);


        Log.d(logTag, "音乐服务创建");

        progressTimer = new Timer();
        TimerTask task = new TimerTask() {

            private void reportProgress() {
                if (player.isPlaying()) {
                    broadcastProgress(player.getDuration(), player.getCurrentPosition());
                }
            }

            @Override
            public void run() {
                // The TimerTask runs on the timer's own thread, so the check and broadcast are
                // posted to mainHandler, where the player is used.
                mainHandler.post(this::reportProgress);
            }
        };

        // The first run is immediate, then every 500 ms; ticks while paused send nothing.
        progressTimer.schedule(task, 0, 500);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(logTag, "音乐服务被杀死");

        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }

        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }

        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }

        broadcastClose();

        MusicNotificationHelper.cancelNotification(this);

        // Ends the whole process once the service is destroyed, after the close broadcast and
        // notification removal above.
        System.exit(0);
    }

    /**
     * True only for a source-type ExoPlaybackException whose cause chain contains a
     * BehindLiveWindowException at any depth.
     */
    private boolean isBehindLiveWindowError(PlaybackException e) {
        if (!(e instanceof ExoPlaybackException)) return false;

        ExoPlaybackException exoPlaybackException = (ExoPlaybackException)e;
        if (exoPlaybackException.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }

        Throwable sourceError = exoPlaybackException.getSourceException();
        while (sourceError != null) {
            if (sourceError instanceof BehindLiveWindowException) {
                return true;
            }
            sourceError = sourceError.getCause();
        }

        return false;
    }

    /**
     * Unknown actions fall through and only refresh the notification.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        Log.d(logTag, "音乐命令: " + action + ", isPlaying=" + player.isPlaying());

        if ("PlayList".equals(action)) {
            int startIndex = intent.getIntExtra("playListIndex", 0);
            String playlistJson = intent.getStringExtra("playList");

            // only rebuild the queue when the playlist content changed
            if (!FormatUtils.md5(playlistJson).equals(lastPlaylistMd5)) {

                lastPlaylistMd5 = FormatUtils.md5(playlistJson);

                List<MusicPlayListItem> playlist = JSON.parseArray(playlistJson, MusicPlayListItem.class);

                // The old queue is dropped, then each item is added with its MusicPlayListItem as
                // tag and its display name, title, artist and album as metadata.
                player.clearMediaItems();
                for (MusicPlayListItem item : playlist) {
                    MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();
                    metadataBuilder.setDisplayTitle(item.displayName);
                    metadataBuilder.setTitle(item.title);
                    metadataBuilder.setArtist(item.artist);
                    metadataBuilder.setAlbumTitle(item.album);

                    MediaItem.Builder builder = new MediaItem.Builder();
                    builder.setTag(item);
                    builder.setUri(item.musicUri);
                    builder.setMediaMetadata(metadataBuilder.build());

                    player.addMediaItem(builder.build());
                }
            }

            // Runs for both new and unchanged lists, always starting the chosen item from position
            // 0.
            player.seekTo(startIndex, 0);
            player.prepare();
            player.play();

            Log.d(logTag, "播放音乐");

        }
        else if ("Play".equals(action)) {
            player.play();
        }
        else if ("Pause".equals(action)) {
            player.pause();
        }
        else if ("Previous".equals(action)) {
            player.seekToPrevious();
        }
        else if ("Next".equals(action)) {
            player.seekToNext();
        }
        else if ("Close".equals(action)) {
            // stopSelf leads to onDestroy, which also ends the process.
            this.stopSelf();
        }
        else if ("Seek".equals(action)) {
            player.seekTo(intent.getIntExtra("position", 0)*1000L);
        }
        else if ("Info".equals(action)) {
            // Lets a client ask for the current song and status without changing playback.
            broadcastSongChange(player.getCurrentMediaItem());
            broadcastStatus(player.isPlaying());
        }
        else if ("Shuffle".equals(action)) {
            player.setShuffleModeEnabled(intent.getBooleanExtra("enable", false));
        }
        else if ("Repeat".equals(action)) {
            // A missing extra turns repeat off, just as a missing shuffle extra disables shuffle.
            player.setRepeatMode(intent.getIntExtra("repeatMode", Player.REPEAT_MODE_OFF));
        }

        // Commands that change no play state reach startForeground here too.
        showForegroundNotification(player.isPlaying());

        // START_NOT_STICKY means a killed service is not recreated just to receive a null intent.
        return START_NOT_STICKY;
    }
}
