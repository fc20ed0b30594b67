package com.jalriro.player;

import com.google.android.exoplayer2.Player;

import java.io.Serializable;

/**
 * Options one VideoPlayerView is built with; passed to VideoPlayerActivity as a Serializable extra.
 */
public class VideoPlayerSetting implements Serializable {

    /**
     * Every field must remain a serializable type, since the whole object travels as an Intent
     * extra.
     */
    public int subtitleFontSize = 20;

    /**
     * Subtitle background colour as Color.parseColor reads it, e.g. "#bb000000".
     */
    public String subtitleBackgroundTransparency = "#bb000000";

    public boolean backgroundPlay = false;

    public boolean enablePip = false;

    public boolean shuffleMode = false;

    /**
     * One of Player.REPEAT_MODE_*.
     */
    public int repeatMode = Player.REPEAT_MODE_OFF;

    /**
     * A new instance each call, so callers may change it.
     */
    public static VideoPlayerSetting getDefault() {
        return new VideoPlayerSetting();
    }
}
