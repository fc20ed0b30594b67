package com.jalriro.download.m3u8;

import java.io.Serializable;

/**
 * Extra payload of an HLS download at status Resolution. Plan only stores it as JSON and reads it
 * back; no code reads a field of it.
 */
public class M3U8ResolutionInfo implements Serializable {
}
