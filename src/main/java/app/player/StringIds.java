/*
 * Gives the player code role names for its audio-track and subtitle menu strings; each constant is
 * just the matching R.string id.
 */
package app.player;

import com.jalriro.tplayer.R;

/**
 * String ids of the player.
 */
public final class StringIds {
    public static final int audioTrack = R.string.audio_track;
    public static final int subtitle = R.string.subtitle;
    public static final int subtitleDisable = R.string.subtitle_disable;
    public static final int subtitleFromFile = R.string.subtitle_from_file;
    public static final int subtitleOnline = R.string.subtitle_online;
    public static final int subtitleShift = R.string.subtitle_shift;
}
