/*
 * Parses one variant entry of a master playlist, meaning its EXT-X-STREAM-INF tag line and the URI
 * line after it. The result is the stream's attributes and an absolute URL, and getSummaryInfo
 * builds a label from resolution and codecs.
 */
package com.jalriro.download.m3u8;

import parser.AttributeParser;

import com.alibaba.fastjson2.annotation.JSONField;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import app.util.FormatUtils;

public class ExtXStreamInf implements Serializable {

    public String RESOLUTION;
    public String CODECS;
    public String BANDWIDTH;
    /**
     * AUDIO, VIDEO and SUBTITLES hold group names that refer to EXT-X-MEDIA entries with a
     * matching GROUP_ID.
     */
    public String AUDIO;
    public String VIDEO;
    public String SUBTITLES;
    public String url;

    public static ExtXStreamInf parse(String baseUrl, List<String> streamInfLines) {

        ExtXStreamInf extXStreamInf = new ExtXStreamInf();

        // Tag lines other than EXT-X-STREAM-INF are skipped, and the last non-tag line becomes the
        // URL.
        for (int i = 0; i < streamInfLines.size(); i++) {
            String line = streamInfLines.get(i);
            if (line.startsWith("#")) {
                if (line.startsWith("#EXT-X-STREAM-INF")) {
                    Map<String, String> streamInfMap = AttributeParser.parseAttributes(line);
                    extXStreamInf.RESOLUTION = streamInfMap.get("RESOLUTION");
                    extXStreamInf.CODECS = streamInfMap.get("CODECS");
                    extXStreamInf.BANDWIDTH = streamInfMap.get("BANDWIDTH");
                    extXStreamInf.AUDIO = streamInfMap.get("AUDIO");
                    extXStreamInf.VIDEO = streamInfMap.get("VIDEO");
                    extXStreamInf.SUBTITLES = streamInfMap.get("SUBTITLES");
                    // A missing RESOLUTION is replaced by "unknown", so the label has a value to
                    // start from.
                    if (StringUtils.isEmpty(extXStreamInf.RESOLUTION)) {
                        extXStreamInf.RESOLUTION = "unknown";
                    }
                }
                continue;
            }

            extXStreamInf.url = FormatUtils.resolveUrl(baseUrl, line);
        }

        return extXStreamInf;
    }

    @JSONField(serialize = false)
    public String getSummaryInfo() {
        // RESOLUTION "1920x1080" with CODECS "avc1.640028,mp4a.40.2" gives "1920x1080
        // avc1.640028,mp4a.40.2"; without codecs it gives just the resolution.
        String info = this.RESOLUTION;
        if (StringUtils.isNotEmpty(this.CODECS)) {
            info += " " + this.CODECS;
        }
        return info;
    }
}
