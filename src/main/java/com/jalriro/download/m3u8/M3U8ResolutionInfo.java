package com.jalriro.download.m3u8;

import java.io.Serializable;
import java.util.List;

/**
 * Variants of a master playlist offered at status Resolution, and the one chosen.
 */
public class M3U8ResolutionInfo implements Serializable {

    public List<ExtXStreamInf> streamInfList;

    public ExtXStreamInf selectedStreamInf;
}
