/*
 * Serializable record of one audio item: id, title, album, artist, URI, display name, date added,
 * image and folder.
 */
package com.jalriro.tplayer.dto;

import java.io.Serializable;

public class AudioDTO implements Serializable {

    public long id;

    public String title;

    public String album;

    public String artist;

    public String uri;

    public String displayName;

    public String addDate;

    public String image;

    public String folder;

}
