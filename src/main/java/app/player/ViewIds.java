/*
 * Lets player and dialog code look up view ids by name in one place. Many entries are two names
 * for one id, for example next and nextButton both hold R.id.nextButton, so a lookup by either
 * name finds the same view. Renaming or removing an id in a layout means changing every alias that
 * points at it here, not only the entry that shares its name.
 */
package app.player;

import com.jalriro.tplayer.R;

/**
 * View ids of the player and its dialogs.
 */
public final class ViewIds {
    /**
     * abRepeat has no view of its own: it holds the same id as floatingButton.
     */
    public static final int abRepeat = R.id.floatingButton;
    public static final int audioButton = R.id.audioButton;
    /**
     * audioTrack is another name for audioButton's id; cast and castButton below are likewise one
     * id.
     */
    public static final int audioTrack = R.id.audioButton;
    public static final int brightnessLayout = R.id.brightnessLayout;
    public static final int brightnessProgress = R.id.brightnessProgress;
    public static final int cancelButton = R.id.cancelButton;
    public static final int cast = R.id.castButton;
    public static final int castButton = R.id.castButton;
    public static final int close = R.id.close;
    public static final int closeButton = R.id.closeButton;
    public static final int container = R.id.container;
    public static final int controlsBar = R.id.controlsBar;
    public static final int controlsPanel = R.id.controlsPanel;
    public static final int endPoint = R.id.endPoint;
    public static final int fitButton = R.id.fitButton;
    public static final int floatingButton = R.id.floatingButton;
    /**
     * fullScreen and fullscreenButton both hold R.id.fullscreenButton.
     */
    public static final int fullScreen = R.id.fullscreenButton;
    public static final int fullscreenButton = R.id.fullscreenButton;
    public static final int hidePanelButton = R.id.hidePanelButton;
    public static final int keywordInput = R.id.keywordInput;
    public static final int listView = R.id.listView;
    public static final int lock = R.id.lock;
    public static final int minusButton = R.id.minusButton;
    /**
     * mute names volumeButton's id, so a lookup by either finds the same button.
     */
    public static final int mute = R.id.volumeButton;
    public static final int next = R.id.nextButton;
    public static final int nextButton = R.id.nextButton;
    public static final int offsetText = R.id.offsetText;
    public static final int okButton = R.id.okButton;
    /**
     * pictureInPicture and pipButton are one id, as are playList and playlistButton below.
     */
    public static final int pictureInPicture = R.id.pipButton;
    public static final int pipButton = R.id.pipButton;
    public static final int playList = R.id.playlistButton;
    public static final int playerView = R.id.playerView;
    public static final int playlistButton = R.id.playlistButton;
    public static final int playlistView = R.id.playlistView;
    public static final int plusButton = R.id.plusButton;
    public static final int previous = R.id.previousButton;
    public static final int previousButton = R.id.previousButton;
    /**
     * progressBar and zoomView use the exo_-prefixed ids, not ids named like the constants.
     */
    public static final int progressBar = R.id.exo_progress;
    public static final int repeatButton = R.id.repeatButton;
    public static final int repeatType = R.id.repeatButton;
    /**
     * scaleType is fitButton's id, and repeatType above is repeatButton's.
     */
    public static final int scaleType = R.id.fitButton;
    public static final int seekArrow = R.id.seekArrow;
    public static final int seekHint = R.id.seekHint;
    public static final int seekText = R.id.seekText;
    public static final int showPanelButton = R.id.showPanelButton;
    public static final int shuffle = R.id.shuffleButton;
    public static final int shuffleButton = R.id.shuffleButton;
    /**
     * speed is speedText's id; speedValue is a separate view.
     */
    public static final int speed = R.id.speedText;
    public static final int speedResetButton = R.id.speedResetButton;
    public static final int speedSeekBar = R.id.speedSeekBar;
    public static final int speedText = R.id.speedText;
    public static final int speedValue = R.id.speedValue;
    public static final int start = R.id.start;
    public static final int startPoint = R.id.startPoint;
    public static final int stop = R.id.stop;
    public static final int subtitle = R.id.subtitleButton;
    public static final int subtitleButton = R.id.subtitleButton;
    public static final int titleView = R.id.titleView;
    public static final int topContainer = R.id.topContainer;
    public static final int videoPlayerView = R.id.videoPlayerView;
    public static final int volumeButton = R.id.volumeButton;
    public static final int volumeLayout = R.id.volumeLayout;
    public static final int volumeProgress = R.id.volumeProgress;
    /**
     * The resource id is all lower case, webview, unlike the constant's name.
     */
    public static final int webView = R.id.webview;
    public static final int zoomView = R.id.exo_content_frame;
}
