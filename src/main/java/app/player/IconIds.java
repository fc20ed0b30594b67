/*
 * Gives the player and notification code role names for their icons, each constant holding one
 * R.drawable id; most roles come as pairs or sets for the states of one control, such as play and
 * pause, shuffle on and off, or the three repeat modes.
 */
package app.player;

import com.jalriro.tplayer.R;

/**
 * Drawable ids of the player and the notifications.
 */
public final class IconIds {
    public static final int close = R.drawable.ic_close;
    public static final int fullscreenEnter = R.drawable.ic_fullscreen_enter;
    public static final int fullscreenExit = R.drawable.ic_fullscreen_exit;
    public static final int next = R.drawable.ic_next;
    public static final int notification = R.drawable.ic_notification;
    /**
     * pause and play use the video_player_notify_* drawables rather than ic_* ones like most
     * entries here.
     */
    public static final int pause = R.drawable.video_player_notify_pause;
    public static final int play = R.drawable.video_player_notify_play;
    public static final int previous = R.drawable.ic_previous;
    /**
     * Repeat modes map to the cyclemode drawables: repeatAll to cycle, repeatOff to none,
     * repeatOne to single.
     */
    public static final int repeatAll = R.drawable.video_player_cyclemode_cycle;
    public static final int repeatOff = R.drawable.video_player_cyclemode_none;
    public static final int repeatOne = R.drawable.video_player_cyclemode_single;
    public static final int scaleCrop = R.drawable.ic_scale_crop;
    public static final int scaleFill = R.drawable.ic_scale_fill;
    public static final int scaleFit = R.drawable.ic_scale_fit;
    public static final int shuffleOff = R.drawable.video_player_shuffle_off;
    public static final int shuffleOn = R.drawable.video_player_shuffle_on;
    public static final int volumeOff = R.drawable.ic_volume_off;
    public static final int volumeOn = R.drawable.ic_volume_on;
}
