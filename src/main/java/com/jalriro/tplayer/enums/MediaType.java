/*
 * The two kinds of media handled: audio and video.
 */
package com.jalriro.tplayer.enums;

public enum MediaType {

    Audio,
    Video;

}
