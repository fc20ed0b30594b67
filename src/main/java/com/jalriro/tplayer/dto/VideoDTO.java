/*
 * Serializable record of one video: id, album, name, URI, MIME type, size, date added, resolution,
 * pixel width and height, and duration.
 */
package com.jalriro.tplayer.dto;

import java.io.Serializable;

public class VideoDTO implements Serializable {

    public long id;

    public String album;

    public String albumValue;

    public String name;

    public String uri;

    public String mimeType;

    public String size;

    public String addDate;

    public String resolution;

    public int width;

    public int height;

    public String duration;

}
