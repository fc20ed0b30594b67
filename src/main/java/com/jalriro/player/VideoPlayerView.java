/*
 * Embeds an ExoPlayer with its own control overlay, track and subtitle dialogs, touch gestures,
 * fullscreen, picture-in-picture, casting and an optional media session. setPlaylist is the entry
 * point: it stores the settings, rebuilds the player through initPlayer, which first calls
 * release, and then queues the items, so the other methods expect player and setting to be set.
 * Each MediaItem carries its VideoPlayListItem as tag, and addSubtitle and the playlist dialog
 * read it back. Fullscreen state is read from the window's system UI flags, and the flags in
 * effect before entering are kept in savedUiVisibility for leaving. The host may supply close and
 * PiP callbacks, which replace finishing the activity and entering picture-in-picture directly,
 * and a fullscreen callback that is only notified.
 */
package com.jalriro.player;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.AttributeSet;
import android.util.Rational;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.fastjson2.JSON;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.CaptionStyleCompat;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.StyledPlayerControlView;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.ui.TimeBar;
import com.google.android.exoplayer2.util.MimeTypes;
import com.jalriro.cast.CastButton;
import com.jalriro.juicer.view.JListView;
import com.jalriro.player.component.PlayerNotificationReceiver;
import com.jalriro.player.component.SubtitleDownloadActivity;
import com.jalriro.player.component.SubtitleSearchActivity;
import com.jalriro.player.component.SubtitleShiftDialog;
import com.jalriro.player.dto.VideoPlayListItem;

import app.player.AbRepeatView;
import app.player.BrightnessTouchListener;
import app.player.StreamMediaSourceFactory;
import app.player.IconIds;
import app.player.LayoutIds;
import app.player.PinchZoomTouchListener;
import app.player.SeekTouchListener;
import app.player.SingletonLists;
import app.player.StringIds;
import app.player.ViewIds;
import app.player.VolumeTouchListener;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

import app.activity.ActivityHost;

import app.util.ConsumerUtils;
import app.util.DensityUtil;
import app.util.DialogUtils;
import app.util.DocumentUtils;
import app.util.LanguageList;
import app.util.MediaItemUtils;

public class VideoPlayerView extends FrameLayout {

    /**
     * Used as the MediaSession tag; it takes the simple name of VideoPlayerActivity, not of this
     * view.
     */
    private static final String TAG = VideoPlayerActivity.class.getSimpleName();

    /**
     * The constructor's context cast to ActivityHost; it stays null in layout edit mode.
     */
    private ActivityHost activity;

    private ExoPlayer player;
    private StyledPlayerView playerView;
    private MediaSessionCompat mediaSession;
    private CastButton castButton;
    private AbRepeatView floatingPanel;
    /**
     * Optional host callbacks from the setOn...Listener methods; when null, the built-in close and
     * picture-in-picture behaviour applies.
     */
    private Runnable pipListener;
    private Runnable closeListener;
    private Consumer<Boolean> fullscreenListener;
    /**
     * Set by setPlaylist just before initPlayer reads it; until the first setPlaylist it is null.
     */
    private VideoPlayerSetting setting;
    private ImageButton fullscreenButton;
    private TextView speedText;
    private ImageButton volumeButton;
    private ImageButton fitButton;
    private ImageButton playlistButton;
    private ImageButton previousButton;
    private ImageButton nextButton;
    private ImageButton shuffleButton;
    private ImageButton repeatButton;
    private View rootView;
    /**
     * True while the expanded controls panel is shown; it turns off touch gestures and makes
     * onBackPressed consume back.
     */
    private boolean panelExpanded = false;
    /**
     * Gesture handlers in priority order, rebuilt on each initPlayer so they hold the current
     * player.
     */
    private List<TouchGestureListener> controlHandlers = new LinkedList<>();
    /**
     * Whether the current gesture began away from the edges; move and up events of gestures that
     * did not are ignored.
     */
    private boolean touchInside = false;
    /**
     * Last visibility applied per control type by setControlVisible.
     */
    private Map<ControlType, Integer> controlVisibility = new HashMap<>();
    /**
     * System UI flags saved on entering fullscreen and restored on leaving it, from the button or
     * from back.
     */
    private int savedUiVisibility;

    /**
     * Package-level accessor for SubtitlePickCallback, which needs the host activity for toasts
     * and file access.
     */
    static ActivityHost getActivity(VideoPlayerView view) {
        return view.activity;
    }

    /**
     * Lets SpeedSeekListener mirror the chosen speed on the toolbar text.
     */
    static TextView getSpeedText(VideoPlayerView view) {
        return view.speedText;
    }

    /**
     * Builds a display label: the format's own label wins; otherwise the language code is used,
     * and a code of three characters or fewer is looked up in LanguageList and replaced by the
     * found language's name. A code that is not found is shown as it is.
     */
    private String getTrackLabel(Format format) {

        var name = "";
        if (StringUtils.isNotEmpty(format.label)) {
            return format.label;
        } else if (StringUtils.isNotEmpty(format.language)) {
            name += format.language;
        }

        if (name.trim().length() <=3) {

            var lang = LanguageList.findLanguage(name.trim());

            if (lang != null) {
                return lang.name;
            }
        }

        return name;
    }

    /**
     * Collects the media track groups of the given type, skipping any whose first format yields no
     * label. The dialogs build their items in this same order, so an item index is also an index
     * into this list.
     */
    private List<TrackGroup> getTrackGroups(int trackType) {
        var trackGroups = new LinkedList<TrackGroup>();
        for (var trackGroup : player.getCurrentTracks().getGroups()) {
            if (trackGroup.getType() == trackType) {

                if (StringUtils.isNotEmpty(getTrackLabel(trackGroup.getMediaTrackGroup().getFormat(0)))) {
                    trackGroups.add(trackGroup.getMediaTrackGroup());
                }
            }
        }
        return trackGroups;
    }

    /**
     * Builds a fresh player and wires each control found in the inflated layout to it. Optional
     * buttons are wired only when present, while the player view and the progress bar are expected
     * to exist.
     */
    private void initPlayer() {

        // Tears down any previous player, A-B panel, cast connection and session, so a repeated
        // setPlaylist does not leave them running.
        release();

        ExoPlayer.Builder playerBuilder = new ExoPlayer.Builder(activity);

        playerBuilder.setMediaSourceFactory(new StreamMediaSourceFactory(getContext()));

        player = playerBuilder.build();
        // Seeks land on the nearest sync frame rather than the exact position.
        player.setSeekParameters(SeekParameters.CLOSEST_SYNC);

        // Playback starts by itself once setPlaylist prepares the player.
        player.setPlayWhenReady(true);

        var playerListener = new Player.Listener() {

            // Posts the media notification with the item's title; a missing title makes the lookup
            // throw, and the fallback "unknown track" is kept.
            private void updateNotification(boolean isPlaying, MediaItem mediaItem) {
                String title = "unknown track";

                try {
                    title = mediaItem.mediaMetadata.title.toString();
                } catch (Exception ignored) {
                }

                String status = (isPlaying) ? "playing" : "paused";
                PlayerNotificationReceiver.buildNotification(getContext(), title, status, mediaSession);
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {

                // Notifications are kept up only in background play mode, the only mode in which
                // initPlayer creates the media session passed along.
                if (setting.backgroundPlay) {
                    ConsumerUtils.acceptIfNotEmpty(player.getCurrentMediaItem(), x -> updateNotification(isPlaying, x));
                }
            }

            @Override
            public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
                // A new item need not change the playing state, so the notification is refreshed
                // here to show the new title.
                onIsPlayingChanged(player.isPlaying());
            }

            @Override
            public void onPlayerError(PlaybackException error) {

                error.printStackTrace();
                // A live stream that fell behind its window is moved to its live edge and
                // re-prepared rather than reported. Any other error shows the cause's message,
                // then the error's own, then a fixed text.
                if (isBehindLiveWindowError(error)) {
                    player.seekToDefaultPosition();
                    player.prepare();
                } else {
                    String message = null;
                    if (error.getCause() != null) {
                        message = error.getCause().getMessage();
                    }

                    if (StringUtils.isEmpty(message)) {
                        message = error.getMessage();
                    }

                    if (StringUtils.isEmpty(message)) {
                        message = "play error";
                    }

                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

                // Keeps the repeat icon in step with the player, whether the change came from the
                // button or from the initial setting.
                switch (repeatMode) {

                    case Player.REPEAT_MODE_OFF:
                        repeatButton.setImageResource(IconIds.repeatOff);
                        break;

                    case Player.REPEAT_MODE_ONE:
                        repeatButton.setImageResource(IconIds.repeatOne);
                        break;

                    case Player.REPEAT_MODE_ALL:
                        repeatButton.setImageResource(IconIds.repeatAll);
                        break;
                }
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                // Fires whenever the shuffle flag changes, including when initPlayer applies a
                // true setting, so a toast can appear as playback starts.
                shuffleButton.setImageResource(shuffleModeEnabled ? IconIds.shuffleOn : IconIds.shuffleOff);

                String message = shuffleModeEnabled ? "shuffle mode on" : "shuffle mode off";
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        };

        // Attached before the shuffle and repeat settings are applied below, so settings that
        // differ from the player's defaults update their icons through it.
        player.addListener(playerListener);

        playerView = rootView.findViewById(ViewIds.playerView);

        // The built-in next, previous, fast-forward, rewind and subtitle buttons are hidden; the
        // layout provides its own.
        playerView.setShowNextButton(false);
        playerView.setShowPreviousButton(false);
        playerView.setShowFastForwardButton(false);
        playerView.setShowRewindButton(false);
        playerView.setShowSubtitleButton(false);

        // The controller does not appear on its own on playback events and hides after the
        // library's default timeout.
        playerView.setControllerAutoShow(false);
        playerView.setControllerShowTimeoutMs(StyledPlayerControlView.DEFAULT_SHOW_TIMEOUT_MS);

        //close button
        var closeButton = rootView.findViewById(ViewIds.closeButton);
        if (closeButton != null) {
            closeButton.setOnClickListener(this::onCloseClick);
        }

        //fullscreen button
        fullscreenButton = rootView.findViewById(ViewIds.fullscreenButton);
        if (fullscreenButton != null) {
            fullscreenButton.setOnClickListener(this::onFullscreenClick);
        }

        //pip button
        var pipButton = rootView.findViewById(ViewIds.pipButton);
        if (pipButton != null) {
            pipButton.setOnClickListener(this::onPipClick);

            if (!setting.enablePip) {
                pipButton.setVisibility(GONE);
            }
        }

        //volume button
        volumeButton = rootView.findViewById(ViewIds.volumeButton);
        if (volumeButton != null) {
            volumeButton.setOnClickListener(this::onVolumeClick);
        }

        //screen fit button
        fitButton = rootView.findViewById(ViewIds.fitButton);
        if (fitButton != null) {
            // The tag holds the current fit mode and drives the fit, fill, crop cycle in
            // onFitClick.
            fitButton.setTag("fit");
            fitButton.setOnClickListener(this::onFitClick);
        }

        //display speed button
        speedText = rootView.findViewById(ViewIds.speedText);
        if (speedText != null) {
            speedText.setOnClickListener(this::onSpeedClick);
        }

        //progress slider
        var progressBar = rootView.<DefaultTimeBar>findViewById(ViewIds.progressBar);
        // While scrubbing a file or content Uri, playback pauses, seeks follow the thumb once the
        // player is ready, and playback resumes on release; for other sources these callbacks do
        // nothing.
        progressBar.addListener(new TimeBar.OnScrubListener() {
            @Override
            public void onScrubStart(TimeBar timeBar, long position) {
                if (isLocalUri()) {
                    player.pause();
                }
            }

            @Override
            public void onScrubMove(TimeBar timeBar, long position) {
                if (isLocalUri() && player.getPlaybackState() == Player.STATE_READY) {
                    player.seekTo(position);
                }
            }

            @Override
            public void onScrubStop(TimeBar timeBar, long position, boolean canceled) {

                if (isLocalUri()) {
                    player.play();
                }
            }
        });

        //cast button
        castButton = rootView.findViewById(ViewIds.castButton);
        if (castButton != null) {
            // Cast asks for the current item's Uri on demand through getCurrentUrl.
            castButton.setMediaProvider(this::getCurrentUrl);
        }

        // Refreshes the fullscreen icon on every system UI flag change, so it also follows changes
        // not made by this view.
        var uiVisibilityChangeListener = new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {

                if (fullscreenButton != null) {
                    var icon = (isFullscreen()) ? IconIds.fullscreenExit : IconIds.fullscreenEnter;
                    fullscreenButton.setImageResource(icon);
                }
            }
        };

        activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(uiVisibilityChangeListener);

        //playlist button
        playlistButton = rootView.findViewById(ViewIds.playlistButton);
        if (playlistButton != null) {
            playlistButton.setOnClickListener(this::onPlaylistClick);
        }


        previousButton = rootView.findViewById(ViewIds.previousButton);
        nextButton = rootView.findViewById(ViewIds.nextButton);
        // Previous and next are wired only when both buttons exist.
        if (previousButton != null && nextButton != null) {
            previousButton.setOnClickListener(this::onPreviousClick);
            nextButton.setOnClickListener(this::onNextClick);
        }

        shuffleButton = rootView.findViewById(ViewIds.shuffleButton);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this::onShuffleClick);
            // The initial shuffle and repeat modes come from the settings, and are applied only
            // when their buttons exist.
            player.setShuffleModeEnabled(setting.shuffleMode);
        }

        repeatButton = rootView.findViewById(ViewIds.repeatButton);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this::onRepeatClick);
            player.setRepeatMode(setting.repeatMode);

        }

        //controls panel

        if (rootView.findViewById(ViewIds.showPanelButton) != null) {
            // Only the expand button is checked; the collapse button is expected to exist
            // alongside it.
            rootView.findViewById(ViewIds.showPanelButton).setOnClickListener(this::showControlsPanel);
            rootView.findViewById(ViewIds.hidePanelButton).setOnClickListener(this::hideControlsPanel);
        }

        //floating panel
        var floatingButton = rootView.findViewById(ViewIds.floatingButton);
        if (floatingButton != null) {
            floatingButton.setOnClickListener(this::onFloatingPanelClick);
        }

        //subtitle
        SubtitleView subtitleView = playerView.getSubtitleView();

        // Subtitles get a fixed size in sp from the settings, white text with no edge, and a
        // background colour from the settings.
        subtitleView.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, this.setting.subtitleFontSize);
        // The setting must be a string Color.parseColor accepts, such as "#80000000"; otherwise it
        // throws and initPlayer stops here.
        var bgColor = Color.parseColor(this.setting.subtitleBackgroundTransparency);
        subtitleView.setStyle(new CaptionStyleCompat(Color.WHITE, bgColor, Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_NONE, Color.WHITE, null));

        //subtitle button
        var subtitleButton = rootView.findViewById(ViewIds.subtitleButton);
        if (subtitleButton != null) {
            subtitleButton.setOnClickListener(this::onSubtitleClick);
        }

        //audio button
        var audioButton = rootView.findViewById(ViewIds.audioButton);
        if (audioButton != null) {
            audioButton.setOnClickListener(this::onAudioClick);
        }

        // The player is attached to the view after the controls are wired.
        playerView.setPlayer(player);

        //touch handler
        controlHandlers.clear();
        controlHandlers.add(new SeekTouchListener(rootView, playerView, player));
        controlHandlers.add(new BrightnessTouchListener(rootView, playerView, player));
        controlHandlers.add(new VolumeTouchListener(rootView, playerView, player));
        controlHandlers.add(new PinchZoomTouchListener(rootView, playerView, player));

        // Width of the border band in which a gesture may not start: 32dp converted to pixels.
        int edge = DensityUtil.dpToPx(activity, 32);

        playerView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Gestures are off while the controls panel is expanded.
                if (!panelExpanded) {
                    // Masking drops the pointer index, so multi-touch actions compare against the
                    // plain action constants.
                    int action = event.getAction() & MotionEvent.ACTION_MASK;

                    if (action == MotionEvent.ACTION_DOWN) {

                        float x = event.getX();
                        float y = event.getY();

                        int maxX = playerView.getWidth();
                        int maxY = playerView.getHeight();

                        // gestures starting near the edges are not handled
                        if (x < edge || x > (maxX - edge) || y < edge || y > (maxY - edge)) {
                            // Example: with an 84px band on a 1080px wide view, a down at x=50 or
                            // x=1000 is in the band, so this down and the gesture's later moves
                            // and up are not handled.
                            touchInside = false;
                            return false;
                        }

                        touchInside = true;
                    } else if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {

                        // Moves and the up of a gesture that started in the band go unhandled;
                        // other actions, such as a second pointer going down, still reach the
                        // handlers.
                        if (!touchInside) {
                            return false;
                        }
                    }

                    // Each handler sees the event until one reports that it moved; that handler
                    // consumes the event and the later ones skip it.
                    for (TouchGestureListener gestureListener : controlHandlers) {
                        gestureListener.onTouch(v, event);

                        if (gestureListener.moved) {
                            return true;
                        }
                    }
                }

                // Unconsumed events return false, so the player view's own touch handling still
                // runs.
                return false;
            }
        });

        //media session ( remote controller on notification )
        if (setting.backgroundPlay) {

            // The session and its connector exist only in background play mode; release frees the
            // session.
            mediaSession = new MediaSessionCompat(getContext(), TAG);

            MediaSessionConnector mediaSessionConnector = new MediaSessionConnector(mediaSession);
            mediaSessionConnector.setPlayer(player);
            mediaSession.setActive(true);

            // Hands the player to the notification receiver along with the host's class.
            PlayerNotificationReceiver.setPlayback(getContext().getClass(), player);
        }

    }

    /**
     * True only for source errors whose cause chain holds a BehindLiveWindowException, checked
     * cause by cause until the chain ends.
     */
    private boolean isBehindLiveWindowError(PlaybackException error) {
        if (!(error instanceof ExoPlaybackException)) {
            return false;
        }

        var playbackException = ((ExoPlaybackException) error);

        if (playbackException.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }

        Throwable cause = playbackException.getSourceException();
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }

        return false;
    }


    /**
     * Fullscreen is read from the decor view's LAYOUT_FULLSCREEN flag, which onFullscreenClick
     * sets on entering; a negative flag word counts as no flags. The context must be an Activity.
     */
    private boolean isFullscreen() {
        var hostActivity = (Activity) getContext();
        var decorView = hostActivity.getWindow().getDecorView();
        var uiFlags = decorView.getSystemUiVisibility();

        if (uiFlags <0) uiFlags = 0;

        return (uiFlags & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) > 0;
    }

    /**
     * True when the current item's Uri uses the file or content scheme; no current item counts as
     * not local.
     */
    private boolean isLocalUri() {

        var mediaItem = player.getCurrentMediaItem();

        if (mediaItem == null) return false;

        var uri = mediaItem.localConfiguration.uri.toString();

        return (uri.startsWith("file://") || uri.startsWith("content://"));
    }

    /**
     * A close listener set by the host replaces finishing the activity.
     */
    private void onCloseClick(View view) {
        if (closeListener == null) {
            activity.finish();
        } else {
            closeListener.run();
        }
    }

    /**
     * Toggles fullscreen. Videos that are not taller than wide also switch to sensor landscape on
     * entering and sensor portrait on leaving, while taller videos only change the UI flags; for
     * example 1080x1920 leaves the orientation alone.
     */
    private void onFullscreenClick(View view) {

        var videoSize = player.getVideoSize();

        var landscape = true;

        if (videoSize != null && videoSize.height > videoSize.width) {
            landscape = false;
        }

        // The listener gets the state being entered, computed before the flags change.
        if (fullscreenListener != null) {
            fullscreenListener.accept(!isFullscreen());
        }

        var fullscreenFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        fullscreenFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        fullscreenFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        fullscreenFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        fullscreenFlags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        fullscreenFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        fullscreenFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        if (landscape) {

            // The current flags are saved before being overwritten, so leaving restores exactly
            // what the window had.
            if (!isFullscreen()) {
                savedUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                activity.getWindow().getDecorView().setSystemUiVisibility(fullscreenFlags);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                activity.getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility);
            }
        } else {
            if (!isFullscreen()) {
                savedUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
                activity.getWindow().getDecorView().setSystemUiVisibility(fullscreenFlags);
            } else {
                activity.getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility);
            }
        }

    }

    private void onNextClick(View view) {
        player.seekToNext();
    }

    private void onShuffleClick(View view) {
        player.setShuffleModeEnabled(!player.getShuffleModeEnabled());
    }

    /**
     * Cycles off, all, one, then off again; the icon follows through onRepeatModeChanged.
     */
    private void onRepeatClick(View view) {
        switch (player.getRepeatMode()) {
            case Player.REPEAT_MODE_OFF:
                player.setRepeatMode(Player.REPEAT_MODE_ALL);
                break;

            case Player.REPEAT_MODE_ALL:
                player.setRepeatMode(Player.REPEAT_MODE_ONE);
                break;

            case Player.REPEAT_MODE_ONE:
                player.setRepeatMode(Player.REPEAT_MODE_OFF);
                break;
        }
    }

    /**
     * Swaps the compact bar for the full panel; panelExpanded then blocks gestures and back.
     */
    private void showControlsPanel(View view) {
        rootView.findViewById(ViewIds.controlsBar).setVisibility(GONE);
        rootView.findViewById(ViewIds.controlsPanel).setVisibility(VISIBLE);

        panelExpanded = true;
    }

    private void hideControlsPanel(View view) {
        rootView.findViewById(ViewIds.controlsPanel).setVisibility(GONE);
        rootView.findViewById(ViewIds.controlsBar).setVisibility(VISIBLE);

        panelExpanded = false;
    }

    private void clearFloatingPanel() {
        floatingPanel = null;
    }

    /**
     * Removes the A-B repeat panel from the top container and clears the field through the
     * callback, so the next click builds a new panel.
     */
    private void dismissFloatingPanel() {
        MediaItemUtils.removeView((RelativeLayout) rootView.findViewById(ViewIds.topContainer), floatingPanel, () -> clearFloatingPanel());
    }

    /**
     * Creates the panel on first use, anchored to the bottom of the top container with a 180dp
     * margin, and shows it; later clicks only make the existing panel visible.
     */
    private void onFloatingPanelClick(View view) {
        if (floatingPanel == null) {
            floatingPanel = new AbRepeatView(activity, player);
            floatingPanel.setCompleteAction(() -> dismissFloatingPanel());

            var topContainer = (RelativeLayout) rootView.findViewById(ViewIds.topContainer);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            params.bottomMargin = DensityUtil.dpToPx(activity, 180);

            topContainer.addView(floatingPanel, params);
        }

        floatingPanel.setVisibility(VISIBLE);
    }

    /**
     * Re-adds a shifted subtitle with the label and MIME type of the configuration it came from.
     */
    private void addSubtitleConfig(MediaItem.SubtitleConfiguration config, Uri subtitleUri) {
        addSubtitle(subtitleUri, config.label, config.mimeType);
    }

    /**
     * Adds a subtitle found online; the null MIME type makes addSubtitle use SubRip.
     */
    private void addSubtitleUri(SubtitleDownloadActivity.SubtitleUri subtitleUri) {
        addSubtitle(Uri.parse(subtitleUri.uri), subtitleUri.name, null);
    }

    /**
     * A PiP listener set by the host takes over entirely. Otherwise the device must report
     * picture-in-picture support, and any exception on the way ends in a toast.
     */
    private void onPipClick(View view) {
        if (pipListener != null) {
            pipListener.run();
            return;
        }

        try {
            if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                Toast.makeText(activity, "not support picture-in-picture", Toast.LENGTH_SHORT).show();
                return;
            }

            var builder = new PictureInPictureParams.Builder();

            var width = player.getVideoSize().width;
            var height = player.getVideoSize().height;

            // A zero dimension, as with an unknown video size, leaves the aspect ratio unset.
            if (width != 0 && height != 0) {
                Rational ratio = new Rational(width, height);
                double value = ratio.doubleValue();

                // Clamps the ratio to the 2.39:1 to 1:2.39 range that picture-in-picture accepts;
                // for example 1920x800 gives 2.4, so 239/100 is used instead.
                if (value > 2.39) {
                    ratio = new Rational(239, 100);
                }

                if (value < 0.4184102) {
                    ratio = new Rational(100, 239);
                }

                builder.setAspectRatio(ratio);
            }

            // Hides the controller so it is not shown in the small window.
            playerView.hideController();

            activity.enterPictureInPictureMode(builder.build());
        } catch (Exception e) {
            Toast.makeText(activity, "picture-in-picture error", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Decodes the chosen index from the end of the list, where onSubtitleClick appends four fixed
     * actions after the tracks. With two tracks there are six items: 5 shifts timing, 4 picks a
     * file, 3 searches online, 2 disables text, and 0 or 1 select that track.
     */
    private void onSubtitleSelected(List<String> items, List<TrackGroup> subtitleTracks, Integer which) {

        if (which == items.size() - 1) { //sub shift

            MediaItem mediaItem = player.getCurrentMediaItem();
            if (mediaItem == null) {
                return;
            }

            // Shifting needs a subtitle attached through addSubtitle; only the first configuration
            // is shifted.
            if (mediaItem.localConfiguration.subtitleConfigurations == null || mediaItem.localConfiguration.subtitleConfigurations.isEmpty()) {
                Toast.makeText(activity, "please load a srt subtitle", Toast.LENGTH_SHORT).show();
                return;
            }

            final var config = mediaItem.localConfiguration.subtitleConfigurations.get(0);

            // The dialog yields a new Uri, which replaces the subtitle while keeping its label and
            // MIME type.
            new SubtitleShiftDialog(activity, config.uri).showOffsetDialog(newUri -> addSubtitleConfig(config, newUri));

        } else if (which == items.size() - 2) { //disk file
            DocumentUtils.openDocument(activity, null, new SubtitlePickCallback(this));
        } else if (which == items.size() - 3) { //web subtitle
            var mediaItem = player.getCurrentMediaItem();

            if (mediaItem == null) {
                return;
            }

            // The title, or an empty string when there is none, seeds the online search.
            String videoName = "";
            if (mediaItem.mediaMetadata.title != null) {
                videoName = mediaItem.mediaMetadata.title.toString();
            }

            SubtitleSearchActivity.launchForResult(activity, videoName, this::addSubtitleUri);

        } else if (which == items.size() - 4) { //disabled
            // Disabling the text type turns subtitles off without clearing any track override.
            TrackSelectionParameters.Builder param = player.getTrackSelectionParameters().buildUpon();
            param.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);
            player.setTrackSelectionParameters(param.build());
        } else {  //switch tracks

            // Re-enables text and overrides it to the first track of the chosen group; which
            // equals the group's index in subtitleTracks.
            TrackSelectionParameters.Builder param = player.getTrackSelectionParameters().buildUpon();
            param.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false);
            param.setOverrideForType(new TrackSelectionOverride(subtitleTracks.get(which), 0));
            player.setTrackSelectionParameters(param.build());
        }
    }

    private void onSubtitleClick(View view) {

        List<String> subtitleItems = new LinkedList<>();
        var subtitleTracks = getTrackGroups(C.TRACK_TYPE_TEXT);

        for (var subtitleTrack : subtitleTracks) {
            subtitleItems.add(getTrackLabel(subtitleTrack.getFormat(0)));
        }

        subtitleItems.add(activity.getString(StringIds.subtitleDisable));
        subtitleItems.add(activity.getString(StringIds.subtitleOnline));
        subtitleItems.add(activity.getString(StringIds.subtitleFromFile));
        subtitleItems.add(activity.getString(StringIds.subtitleShift));

        // These four appends must keep the order that onSubtitleSelected decodes by offset
        // from the end.
        DialogUtils.showOptions(activity, activity.getString(StringIds.subtitle), subtitleItems.toArray(new String[subtitleItems.size()]), i -> onSubtitleSelected(subtitleItems, subtitleTracks, i));
    }

    /**
     * The index matches audioTracks because the items were built in the same order; the first
     * track of the group is selected.
     */
    private void onAudioTrackSelected(List<TrackGroup> audioTracks, Integer which) {
        TrackSelectionParameters.Builder param = player.getTrackSelectionParameters().buildUpon();
        param.setOverrideForType(new TrackSelectionOverride(audioTracks.get(which), 0));
        player.setTrackSelectionParameters(param.build());
    }

    /**
     * Lists only labelled audio groups; when there are none the options array is empty.
     */
    private void onAudioClick(View view) {

        List<String> audioItems = new LinkedList<>();
        var audioTracks = getTrackGroups(C.TRACK_TYPE_AUDIO);

        for (var audioTrack : audioTracks) {
            audioItems.add(getTrackLabel(audioTrack.getFormat(0)));
        }

        DialogUtils.showOptions(activity, activity.getString(StringIds.audioTrack), audioItems.toArray(new String[audioItems.size()]), i -> onAudioTrackSelected(audioTracks, i));
    }

    /**
     * Toggles between mute and full volume; any volume above zero counts as on, so a partial
     * volume is muted rather than raised.
     */
    private void onVolumeClick(View view) {
        if (player.getVolume() <= 0) {
            volumeButton.setImageResource(IconIds.volumeOn);
            player.setVolume(1.0f);
        } else {
            volumeButton.setImageResource(IconIds.volumeOff);
            player.setVolume(0.0f);
        }
    }

    /**
     * Cycles fit, fill, crop, fit: fit uses RESIZE_MODE_FIT, fill uses RESIZE_MODE_FILL, and crop
     * keeps fill while switching the scaling mode to cropping. The tag set in initPlayer starts at
     * fit, so the first click moves to fill.
     */
    private void onFitClick(View view) {
        switch (fitButton.getTag().toString()) {

            case "crop":
                fitButton.setTag("fit");

                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                fitButton.setImageResource(IconIds.scaleFit);
                break;

            case "fit":
                fitButton.setTag("fill");
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                fitButton.setImageResource(IconIds.scaleFill);
                break;

            case "fill":
                fitButton.setTag("crop");
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                fitButton.setImageResource(IconIds.scaleCrop);
                break;
        }
    }

    /**
     * Returns true when back was consumed: while the panel is expanded nothing else happens and
     * the panel stays open, and in fullscreen the portrait orientation and saved flags are
     * restored. False leaves back to the host.
     */
    public boolean onBackPressed() {

        if (panelExpanded) {
            return true;
        }

        if (isFullscreen()) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            activity.getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility);
            return true;
        }

        return false;
    }

    /**
     * Progress 10 means 1.0x; setProgress notifies SpeedSeekListener when the value changes, and
     * that listener applies the speed.
     */
    private static void resetSeekBar(SeekBar seekBar, View view) {
        seekBar.setProgress(10);
    }

    /**
     * Opens the speed dialog; its seek bar listener sets the player speed and updates both the
     * dialog text and the toolbar text.
     */
    private void onSpeedClick(View view) {
        var dialog = DialogUtils.createDialog(activity, LayoutIds.speedDialog);

        dialog.getWindow().getDecorView().setSystemUiVisibility(SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        dialog.show();

        var root = dialog.getWindow().getDecorView().getRootView();

        TextView speedView = root.findViewById(ViewIds.speedValue);
        SeekBar seekBar = root.findViewById(ViewIds.speedSeekBar);

        root.findViewById(ViewIds.speedResetButton).setOnClickListener(x -> resetSeekBar(seekBar, x));

        seekBar.setOnSeekBarChangeListener(new SpeedSeekListener(this, speedView));
    }

    /**
     * Returns the current item's Uri as a string, or null when there is no current item.
     */
    private String getCurrentUrl() {
        var item = player.getCurrentMediaItem();

        if (item == null) {
            return null;
        }

        return item.localConfiguration.uri.toString();
    }

    /**
     * Shows a 150dp wide playlist dialog with one row per queued item. Each row's data is the
     * item's VideoPlayListItem tag, serialized with fastjson and parsed back into a JSON object
     * for the list view, and the current item is preselected.
     */
    private void onPlaylistClick(View view) {

        var dialog = DialogUtils.createDialog(activity, LayoutIds.playlistDialog);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(DensityUtil.dpToPx(activity, 150), LayoutParams.MATCH_PARENT);

        var list = dialog.getWindow().getDecorView().getRootView().<JListView>findViewById(ViewIds.playlistView);

        for (int i = 0; i < player.getMediaItemCount(); i++) {
            var tag = JSON.toJSONString(player.getMediaItemAt(i).localConfiguration.tag);
            list.addItem(JSON.parseObject(tag), LayoutIds.playlistItem, false);
        }

        list.getAdapter().notifyDataSetChanged();
        list.setSelection(player.getCurrentMediaItemIndex());

        // PlaylistClickListener gets this view to act on the chosen row.
        list.setOnListClickListener(new PlaylistClickListener(this));

        DialogUtils.show(dialog);
    }

    private void onPreviousClick(View view) {
        player.seekToPrevious();
    }

    /**
     * Stops and frees the player, the A-B panel, the cast connection and the media session,
     * nulling each, then cancels the notification. Each step is null-guarded, so a second call
     * only repeats the cancel.
     */
    public void release() {

        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }

        if (floatingPanel != null) {
            floatingPanel.stopMonitoring();
            floatingPanel = null;
        }

        if (castButton != null) {
            castButton.disconnect();
            castButton = null;
        }

        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }

        PlayerNotificationReceiver.cancelNotification(getContext());
    }

    public int getLayoutId() {
        return LayoutIds.videoPlayerView;
    }

    public ExoPlayer getPlayer() {
        return player;
    }

    public void setOnCloseListener(Runnable closeListener) {
        this.closeListener = closeListener;
    }

    public void setOnFullscreenListener(Consumer<Boolean> fullscreenListener) {
        this.fullscreenListener = fullscreenListener;
    }

    public void setOnPipListener(Runnable pipListener) {
        this.pipListener = pipListener;
    }

    /**
     * Stores the settings, rebuilds the player and controls, queues every item with its title and
     * its VideoPlayListItem as tag, and prepares at startIndex and startPosition in milliseconds.
     * Other methods that use the player expect this to have run.
     */
    public void setPlaylist(List<VideoPlayListItem> playlist, int startIndex, long startPosition, VideoPlayerSetting playerSetting) {

        this.setting = playerSetting;

        // initPlayer reads setting, so setting must be stored first.
        initPlayer();

        player.clearMediaItems();
        for (var listItem : playlist) {

            MediaMetadata.Builder mediaMetaBuilder = new MediaMetadata.Builder();
            mediaMetaBuilder.setTitle(listItem.title);

            MediaItem.Builder builder = new MediaItem.Builder();
            builder.setTag(listItem);
            builder.setUri(listItem.videoUri);
            builder.setMediaMetadata(mediaMetaBuilder.build());

            player.addMediaItem(builder.build());
        }

        if (playlistButton != null) {
            // The playlist button is shown only when there is more than one item.
            playlistButton.setVisibility(player.getMediaItemCount() > 1 ? VISIBLE : GONE);
        }

        // The seek comes before prepare, so loading begins at the requested item and position.
        player.seekTo(startIndex, startPosition);

        player.prepare();
    }

    /**
     * Shows or hides the control's view and records the visibility; a control missing from the
     * layout is skipped and not recorded.
     */
    public void setControlVisible(ControlType controlType, boolean visible) {
        int visibility = (visible) ? android.view.View.VISIBLE : android.view.View.GONE;

        View view = rootView.findViewById(controlType.getViewId());

        if (view != null) {
            view.setVisibility(visibility);
            controlVisibility.put(controlType, visibility);
        }
    }

    /**
     * Attaches one subtitle to the current item by swapping in a rebuilt copy; nothing happens
     * when there is no current item. A null or empty MIME type becomes SubRip, and the subtitle is
     * flagged as default.
     */
    public void addSubtitle(Uri uri, String label, String mimeType) {
        var mediaItem = player.getCurrentMediaItem();
        if (mediaItem == null) {
            return;
        }

        MediaItem.SubtitleConfiguration.Builder subtitleBuilder = new MediaItem.SubtitleConfiguration.Builder(uri);

        if (StringUtils.isEmpty(mimeType)) {
            subtitleBuilder.setMimeType(MimeTypes.APPLICATION_SUBRIP);
        } else {
            subtitleBuilder.setMimeType(mimeType);
        }

        subtitleBuilder.setLabel(label);
        subtitleBuilder.setSelectionFlags(C.SELECTION_FLAG_DEFAULT);

        // The tag must be the VideoPlayListItem that setPlaylist set; the copy is rebuilt from it,
        // so a subtitle attached earlier is dropped.
        var displayItem = (VideoPlayListItem) mediaItem.localConfiguration.tag;

        //single media item
        MediaMetadata.Builder mediaMetaBuilder = new MediaMetadata.Builder();
        mediaMetaBuilder.setTitle(displayItem.title);

        MediaItem.Builder builder = new MediaItem.Builder();
        builder.setTag(displayItem);
        builder.setUri(displayItem.videoUri);
        builder.setMediaMetadata(mediaMetaBuilder.build());
        // Only one subtitle configuration is kept per item.
        builder.setSubtitleConfigurations(SingletonLists.singletonList(subtitleBuilder.build()));

        //update player
        int itemIndex = player.getCurrentMediaItemIndex();
        long startPosition = player.getCurrentPosition();

        // The copy is inserted before the current item and sought to at the saved position before
        // the original, now at itemIndex + 1, is removed. Example: item 2 at 65000 ms becomes a
        // new item 2 at 65000 ms, and the old item, moved to 3, is dropped.
        player.addMediaItem(itemIndex, builder.build());
        player.seekTo(itemIndex, startPosition);
        player.removeMediaItem(itemIndex + 1);
    }

    /**
     * The context must be an ActivityHost; in the layout editor the view skips inflation and stays
     * empty.
     */
    public VideoPlayerView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);

        if (isInEditMode()) {
            return;
        }

        activity = (ActivityHost) context;
        // Inflated without a parent, then added to fill this frame.
        rootView = LayoutInflater.from(context).inflate(getLayoutId(), null);
        addView(rootView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }
}
