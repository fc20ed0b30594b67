/*
 * Full-screen music player screen that mirrors and controls playback run by MusicService. start
 * opens it with a shared-element transition from a mini player view and passes the current item,
 * play state, duration and position as extras. After onCreate seeds its state from those extras
 * and from MusicService, the screen updates it from "Music.Action" broadcasts and sends every
 * command back to MusicService. Its fields therefore act as a cached copy of playback state.
 * Lyrics come from a .lrc file named after the song in a user-chosen folder, and static accessors
 * let other classes in the package read and change the private state.
 */
package app.media;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import app.widget.PriceItemView;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.google.android.exoplayer2.Player;
import com.jalriro.common.proxy.ProxyDelegate;
import com.jalriro.lrcview.LrcView;
import com.jalriro.player.component.MusicService;
import com.jalriro.player.dto.MusicPlayListItem;
import com.jalriro.tplayer.PlayerApplication;
import com.jalriro.tplayer.R;
import com.jalriro.tplayer.enums.MediaType;

import app.core.BaseActivity;
import app.core.PremiumHelper;
import app.util.SystemUtils;
import app.util.DialogUtils;
import app.util.FileHelper;
import app.util.FormatUtils;
import storage.FavoriteList;
import storage.LyricsLocation;

import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public final class MusicPlayerActivity extends BaseActivity {

    private PriceItemView songInfoView;
    private ImageView favoriteButton;
    private ImageView playButton;
    private ImageView shuffleButton;
    private ImageView repeatButton;
    private TextView totalDurationText;
    private TextView currentPositionText;
    private SeekBar progressBar;
    private LrcView lyricsView;

    private BroadcastReceiver musicReceiver;

    /**
     * Duration and position are whole seconds. They are multiplied by 1000 wherever milliseconds
     * are needed, so a position of 75 becomes 75000 ms for the lyrics view and the time label.
     */
    private int duration = 0;
    private int position = 0;
    /**
     * True while the user drags the seek bar. Progress broadcasts are ignored meanwhile so they
     * don't pull the thumb away from the finger.
     */
    private boolean seeking;
    private boolean isPlaying;
    private boolean shuffleEnabled;
    // 0: no repeat, 1: repeat single, 2: repeat all
    private int repeatMode;

    /**
     * Item currently shown. Favorites and sharing use its musicUri, and lyric lookup and deletion
     * use its displayName.
     */
    private MusicPlayListItem currentSong;

    /**
     * Pairs the mini player's image and its play, previous and next controls with transition names
     * so the new screen can animate them. The playlist item travels as a JSON string and is parsed
     * back in onCreate.
     */
    public static void start(Activity context, PriceItemView audioInfo, MusicPlayListItem playListItem, boolean isPlaying, int duration, int position) {
        List<Pair<View, String>> pairs = new LinkedList<>();
        pairs.add(new Pair<>(audioInfo.findView(com.bumptech.glide.R.id.image), "PlayerImage"));
        pairs.add(new Pair<>(audioInfo.findView(R.id.play), "PlayerControlPlay"));
        pairs.add(new Pair<>(audioInfo.findView(R.id.previous), "PlayerControlPrevious"));
        pairs.add(new Pair<>(audioInfo.findView(R.id.next), "PlayerControlNext"));
        ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(context, pairs.toArray(new Pair[pairs.size()]));

        Intent intent = ProxyDelegate.createIntent(context, MusicPlayerActivity.class);
        intent.putExtra("playListItem", JSON.toJSONString(playListItem));
        intent.putExtra("isPlaying", isPlaying);
        intent.putExtra("duration", duration);
        intent.putExtra("position", position);
        context.startActivity(intent, options.toBundle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music);
        getActivity().getWindow().setStatusBarColor(getActivity().getColor(R.color.music_bg));
        SystemUtils.setLightStatusBar(getActivity(), false);

        // Seeds state from the launch extras, falling back to stopped, 0 and 0. Shuffle and repeat
        // are read straight from MusicService instead.
        isPlaying = getIntent().getBooleanExtra("isPlaying", false);
        duration = getIntent().getIntExtra("duration", 0);
        position = getIntent().getIntExtra("position", 0);
        shuffleEnabled = MusicService.isShuffleEnabled();
        repeatMode = MusicService.getRepeatMode();

        songInfoView = new PriceItemView(getView(androidx.media.R.id.info));
        favoriteButton = getView(R.id.favorite, ImageView.class);
        playButton = getView(R.id.play, ImageView.class);
        shuffleButton = getView(R.id.shuffleButton, ImageView.class);
        repeatButton = getView(R.id.repeatButton, ImageView.class);
        currentPositionText = getView(R.id.currPosition, TextView.class);
        totalDurationText = getView(R.id.allPosition, TextView.class);
        progressBar = getView(R.id.currProgress, SeekBar.class);
        lyricsView = getView(R.id.lrcView, LrcView.class);

        IntentFilter filter = new IntentFilter();
        filter.addAction("Music.Action");
        // Dispatches on the "type" extra; any other type is ignored.
        musicReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String type = intent.getStringExtra("type");
                // A new song rebinds the info view, replaces currentSong and reloads lyrics for
                // its display name.
                if ("Music.Type.SongChange".equals(type)) {
                    JSONObject musicItem = JSON.parseObject(intent.getStringExtra("data"));
                    songInfoView.bind(musicItem);
                    currentSong = musicItem.toJavaObject(MusicPlayListItem.class);
                    loadLyrics();
                } else if ("Music.Type.StatusChange".equals(type)) {
                    // Copies the service's state into the cached fields, then redraws the play,
                    // shuffle and repeat icons from them.
                    isPlaying = intent.getBooleanExtra("isPlaying", false);
                    shuffleEnabled = intent.getBooleanExtra("shuffleEnabled", false);
                    repeatMode = intent.getIntExtra("repeatMode", Player.REPEAT_MODE_OFF);
                    updateIcons();
                } else if ("Music.Type.Progress".equals(type)) {
                    // While dragging, the whole progress update is dropped, including any duration
                    // change.
                    if (seeking) return;
                    int totalDuration = intent.getIntExtra("duration", 0);
                    // The max and total label are touched only when the duration changes, for
                    // example from 0 before the first update to 240 for a four-minute track.
                    if (totalDuration != duration) {
                        duration = totalDuration;
                        progressBar.setMax(duration);
                        totalDurationText.setText(FormatUtils.formatDuration(duration * 1000L));
                    }
                    position = intent.getIntExtra("position", 0);
                    lyricsView.setCurrentTime(position * 1000L);
                    progressBar.setProgress(position);
                } else if ("Music.Type.Close".equals(type)) {
                    finish();
                }
            }
        };
        // Registered as not exported, so broadcasts from other apps don't reach it; onDestroy
        // unregisters it.
        getContext().registerReceiver(musicReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label follows the thumb both during drags and when progress broadcasts move
                // it.
                currentPositionText.setText(FormatUtils.formatDuration(progress * 1000L));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The flag is cleared before the seek is sent, so the following progress
                // broadcasts are applied again.
                seeking = false;
                MusicService.sendSeek(getActivity(), seekBar.getProgress());
            }
        });

        // init view
        JSONObject playListItem = JSON.parseObject(getIntent().getStringExtra("playListItem"));
        // Applies the same binding as a song-change broadcast to the item passed in by start.
        songInfoView.bind(playListItem);
        currentSong = playListItem.toJavaObject(MusicPlayListItem.class);
        updateIcons();
        progressBar.setMax(duration);
        progressBar.setProgress(position);
        totalDurationText.setText(FormatUtils.formatDuration(duration * 1000L));
        FavoriteList favoriteList = new FavoriteList(MediaType.Audio);
        // The favorite icon shows whether this song's URI is in the audio favorites list.
        favoriteButton.setImageResource(favoriteList.contains(currentSong.musicUri) ? R.drawable.icon_favorite_white_filling : R.drawable.icon_favorite_white);

        // Tapping a lyric line seeks to it. The line time is in milliseconds and is divided by
        // 1000 because sendSeek takes seconds, as the seek bar sends them.
        lyricsView.setDraggable(true, new LrcView.OnLyricClickListener() {
            @Override
            public boolean onLyricClick(LrcView view, long time) {
                MusicService.sendSeek(getActivity(), (int) (time / 1000));
                return true;
            }
        });

        lyricsView.setOnTapListener(new LrcView.OnTapListener() {
            @Override
            public void onTap(LrcView view, float x, float y) {
                // When isTplayerPackage holds and the user is not premium, a tap only shows a
                // toast.
                if (PlayerApplication.isTplayerPackage(getContext()) && !PremiumHelper.isPremium()) {
                    Toast.makeText(getActivity(), "only premium user allow lyrics", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A tap acts only when no lyrics are loaded. Without a writable lyrics folder the
                // user is first asked to authorize one; otherwise the download screen opens for
                // the current song's display name, and lyrics are reloaded when it returns.
                if (!view.hasLyrics()) {
                    DocumentFile dir = LyricsLocation.getLyricsDirectory(getActivity());
                    if (dir == null || !dir.canWrite()) {
                        DialogUtils.confirm(getActivity(), "Please authorize the folder to save lyrics.", (confirmed) -> onAuthorized(confirmed));
                    } else {
                        LyricsDownloadActivity.launchForResult(getActivity(), getSong(MusicPlayerActivity.this).displayName, () -> reloadLyricsAfterSave());
                    }
                }
            }

            private void reloadLyricsAfterSave() {
                reloadLyrics(MusicPlayerActivity.this);
            }

            private void onAuthorized(Boolean confirmed) {
                // Only a confirmed dialog leads to the folder picker, and picking a folder then
                // opens the download screen.
                if (confirmed) {
                    LyricsLocation.pickDirectory(getActivity(), (dir) -> downloadLyrics(dir));
                }
            }

            private void downloadLyrics(DocumentFile dir) {
                LyricsDownloadActivity.launchForResult(getActivity(), getSong(MusicPlayerActivity.this).displayName, () -> reloadLyricsAfterDownload());
            }

            private void reloadLyricsAfterDownload() {
                reloadLyrics(MusicPlayerActivity.this);
            }
        });
        // The initial lyric load relies on currentSong and position having been set above.
        loadLyrics();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check plus reset keep unregisterReceiver from running twice on the same
        // receiver.
        if (musicReceiver != null) {
            getContext().unregisterReceiver(musicReceiver);
            musicReceiver = null;
        }
    }

    public void play(View view) {
        // Sends the opposite of the cached play state. The icon changes only when the resulting
        // status broadcast arrives.
        MusicService.sendAction(getActivity(), isPlaying ? "Pause" : "Play");
    }

    public void previous(View view) {
        MusicService.sendAction(getActivity(), "Previous");
    }

    public void next(View view) {
        MusicService.sendAction(getActivity(), "Next");
    }

    public void favorite(View view) {
        FavoriteList favoriteList = new FavoriteList(MediaType.Audio);
        if (favoriteList.contains(currentSong.musicUri)) {
            favoriteList.removeItem(currentSong.musicUri);
            favoriteButton.setImageResource(R.drawable.icon_favorite_white);
        } else {
            favoriteList.addAudio(currentSong.musicUri);
            favoriteButton.setImageResource(R.drawable.icon_favorite_white_filling);
        }
        // Posts a plain string event so screens listening on the default bus can refresh their
        // favorite music.
        EventBus.getDefault().post("RefreshFavoriteMusic");
    }

    public void back(View view) {
        // Finishes with the reverse shared-element transition back to the mini player.
        getActivity().supportFinishAfterTransition();
    }

    public void more(View view) {
        DialogUtils.Menu menu = DialogUtils.popupMenu(getActivity(), view);
        menu.add("Share", () -> shareMusic());
        menu.add("Delete Lyric", () -> deleteLyric());
        menu.add("Setting", () -> openSettings());
        menu.show();
    }

    public void shuffle(View view) {
        // Requests the opposite shuffle state. The local flag is updated by the next status
        // broadcast, not here.
        MusicService.sendShuffleMode(getActivity(), !shuffleEnabled);
    }

    public void repeat(View view) {
        // Cycles off, all, one, then off again; from REPEAT_MODE_ALL, for example, it requests
        // REPEAT_MODE_ONE. Any other value sends nothing.
        switch (repeatMode) {
            case Player.REPEAT_MODE_OFF:
                MusicService.sendRepeatMode(getActivity(), Player.REPEAT_MODE_ALL);
                break;
            case Player.REPEAT_MODE_ALL:
                MusicService.sendRepeatMode(getActivity(), Player.REPEAT_MODE_ONE);
                break;
            case Player.REPEAT_MODE_ONE:
                MusicService.sendRepeatMode(getActivity(), Player.REPEAT_MODE_OFF);
                break;
        }
    }

    public void quality(View view) {
        // Opens the system sound settings, not a screen inside the app.
        Intent intent = new Intent(Settings.ACTION_SOUND_SETTINGS);
        getActivity().startActivity(intent);
    }

    private void updateIcons() {
        playButton.setImageResource(isPlaying ? R.drawable.video_player_notify_pause : R.drawable.video_player_notify_play);
        shuffleButton.setImageResource(shuffleEnabled ? R.drawable.video_player_shuffle_on : R.drawable.video_player_shuffle_off);
        int resId;
        switch (repeatMode) {
            case Player.REPEAT_MODE_OFF:
                resId = R.drawable.video_player_cyclemode_none;
                break;
            case Player.REPEAT_MODE_ONE:
                resId = R.drawable.video_player_cyclemode_single;
                break;
            case Player.REPEAT_MODE_ALL:
                resId = R.drawable.video_player_cyclemode_cycle;
                break;
            default:
                // An unrecognized repeat mode leaves the repeat icon as it was. The play and
                // shuffle icons have already been updated.
                return;
        }
        repeatButton.setImageResource(resId);
    }

    private void loadLyrics() {
        // Clears first so a song without a matching file doesn't keep the previous song's lyrics.
        lyricsView.setLyrics("");
        DocumentFile dir = LyricsLocation.getLyricsDirectory(getActivity());
        if (dir == null) return;
        DocumentFile lrc = null;
        // Linear scan for an exact name match: a song named Intro matches only Intro.lrc.
        for (DocumentFile file : dir.listFiles()) {
            if (file.getName().equals(currentSong.displayName + ".lrc")) {
                lrc = file;
                break;
            }
        }
        if (lrc != null) {
            try {
                String content = FileHelper.readText(getActivity(), lrc.getUri());
                // Carriage returns are stripped so CRLF files become plain newline-separated
                // lines.
                content = content.replace("\r", "");
                lyricsView.setLyrics(content);
                // Syncs to the cached position so the current line is highlighted at once, not
                // only on the next progress broadcast.
                lyricsView.setCurrentTime(position * 1000L);
            } catch (Exception e) {
                // Read failures are only logged, and the view stays empty from the reset above.
                e.printStackTrace();
            }
        }
    }

    private void deleteLyric() {
        DocumentFile dir = LyricsLocation.getLyricsDirectory(getActivity());
        if (dir == null) return;
        if (!dir.canWrite()) {
            Toast.makeText(getActivity(), "no write permission", Toast.LENGTH_SHORT).show();
            return;
        }
        // Looks up the same "<displayName>.lrc" name that loadLyrics matches.
        DocumentFile lrc = dir.findFile(currentSong.displayName + ".lrc");
        if (lrc != null && lrc.exists()) {
            lrc.delete();
        } else {
            Toast.makeText(getActivity(), "lyric not found", Toast.LENGTH_SHORT).show();
            return;
        }
        // Reloading after a delete clears the view, since the file no longer matches.
        loadLyrics();
    }

    private void openSettings() {
        SettingsActivity.start(getActivity());
    }

    private void shareMusic() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/x-mpeg");
        // Shares the song's URI as a stream with an audio MIME type through the system chooser.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(currentSong.musicUri));
        getActivity().startActivity(Intent.createChooser(intent, "Share Music"));
    }

    /**
     * Static accessors and mutators expose private state to other classes in the package. The
     * setters change only the fields, so refreshPlayState or reloadLyrics must be called
     * afterwards for the screen to show the change.
     */
    static TextView getTotalTextView(MusicPlayerActivity activity) {
        return activity.totalDurationText;
    }

    static TextView getCurrentTextView(MusicPlayerActivity activity) {
        return activity.currentPositionText;
    }

    static SeekBar getProgressBar(MusicPlayerActivity activity) {
        return activity.progressBar;
    }

    static int getDuration(MusicPlayerActivity activity) {
        return activity.duration;
    }

    static PriceItemView getSongInfo(MusicPlayerActivity activity) {
        return activity.songInfoView;
    }

    static boolean isSeeking(MusicPlayerActivity activity) {
        return activity.seeking;
    }

    static LrcView getLyricsView(MusicPlayerActivity activity) {
        return activity.lyricsView;
    }

    static MusicPlayListItem getSong(MusicPlayerActivity activity) {
        return activity.currentSong;
    }

    static int getPosition(MusicPlayerActivity activity) {
        return activity.position;
    }

    static void setDuration(MusicPlayerActivity activity, int duration) {
        activity.duration = duration;
    }

    static void setPlaying(MusicPlayerActivity activity, boolean isPlaying) {
        activity.isPlaying = isPlaying;
    }

    static void setSeeking(MusicPlayerActivity activity, boolean seeking) {
        activity.seeking = seeking;
    }

    static void setSong(MusicPlayerActivity activity, MusicPlayListItem currentSong) {
        activity.currentSong = currentSong;
    }

    static void setPosition(MusicPlayerActivity activity, int position) {
        activity.position = position;
    }

    static void setRepeatMode(MusicPlayerActivity activity, int repeatMode) {
        activity.repeatMode = repeatMode;
    }

    static void setShuffle(MusicPlayerActivity activity, boolean shuffleEnabled) {
        activity.shuffleEnabled = shuffleEnabled;
    }

    static void refreshPlayState(MusicPlayerActivity activity) {
        activity.updateIcons();
    }

    static void reloadLyrics(MusicPlayerActivity activity) {
        activity.loadLyrics();
    }
}
