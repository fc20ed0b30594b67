package com.jalriro.player.dto;

import java.util.Map;

/**
 * One entry of the player's playlist; also the tag of its MediaItem.
 */
public class VideoPlayListItem {

    public String title;

    /**
     * A URI string; the headers apply only when it is http.
     */
    public String videoUri;

    public String duration;

    /**
     * Request headers for http sources; may be null.
     */
    public Map<String, String> headers;
}
