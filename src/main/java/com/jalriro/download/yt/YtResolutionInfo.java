package com.jalriro.download.yt;

import java.io.Serializable;
import java.util.List;

/**
 * Formats of a video page offered at status Resolution, and the ones chosen.
 */
public class YtResolutionInfo implements Serializable {

    public String title;
    public List<Format> videoFormats;
    public List<Format> audioFormats;

    public Format selectedVideo;
    public Format selectedAudio;

    public static class Format implements Serializable {
        public int itag;
        public String qualityLabel;
        public String mimeType;
        public long contentLength;
        public String url;
    }
}
