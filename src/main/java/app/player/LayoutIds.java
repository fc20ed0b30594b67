/*
 * Gathers the layout resource ids of the player and its dialogs as int constants, so callers refer
 * to them through one class.
 */
package app.player;

import com.jalriro.tplayer.R;

/**
 * Layout ids of the player and its dialogs.
 */
public final class LayoutIds {

    /**
     * Unlike the fields below, this value is not read from R but assigned from an integer literal
     * in the static block.
     */
    public static final int layoutResId;

    static {
        layoutResId = 2131427342;
    }

    public static final int abRepeat = R.layout.ab_repeat;
    public static final int activityVideoPlayer = R.layout.activity_video_player;
    public static final int languageItem = R.layout.language_item;
    public static final int playlistDialog = R.layout.playlist_dialog;
    public static final int playlistItem = R.layout.playlist_item;
    public static final int speedDialog = R.layout.speed_dialog;
    public static final int subtitleDownload = R.layout.subtitle_download;
    public static final int subtitleItem = R.layout.subtitle_item;
    public static final int subtitleSearch = R.layout.subtitle_search;
    public static final int subtitleShift = R.layout.subtitle_shift;
    public static final int videoPlayerView = R.layout.video_player_view;
}
