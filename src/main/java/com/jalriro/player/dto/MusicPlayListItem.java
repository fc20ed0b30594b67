package com.jalriro.player.dto;

/**
 * One song of the music service's queue; sent between the screens and the service as JSON and
 * kept as the tag of its MediaItem.
 */
public class MusicPlayListItem {
    /**
     * Public fields and the implicit no-argument constructor let the JSON library read and write
     * it.
     */
    public String displayName;
    public String title;
    public String artist;
    public String album;
    public String musicUri;
    /**
     * Cover file path, or a drawable id as text when the song has no cover.
     */
    public String imageUri;
}
