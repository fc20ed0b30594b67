package com.jalriro.download.mpd;

import java.io.Serializable;

/**
 * Extra payload of a DASH download at status Resolution. Plan only stores it as JSON and reads it
 * back; no code reads a field of it.
 */
public class MPDResolutionInfo implements Serializable {
}
