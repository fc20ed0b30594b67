package com.jalriro.download.yt;

import java.io.Serializable;

/**
 * Extra payload of a video-page download at status Resolution. Plan only stores it as JSON and
 * reads it back; no code reads a field of it.
 */
public class YtResolutionInfo implements Serializable {
}
