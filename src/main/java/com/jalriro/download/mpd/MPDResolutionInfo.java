package com.jalriro.download.mpd;

import java.io.Serializable;
import java.util.List;

/**
 * Representations of a DASH manifest offered at status Resolution, and the ones chosen.
 */
public class MPDResolutionInfo implements Serializable {

    public List<Representation> videoList;
    public List<Representation> audioList;

    public Representation selectedVideo;
    public Representation selectedAudio;

    public static class Representation implements Serializable {
        public String id;
        public String mimeType;
        public String codecs;
        public long bandwidth;
        public int width;
        public int height;
        public String baseUrl;
    }
}
