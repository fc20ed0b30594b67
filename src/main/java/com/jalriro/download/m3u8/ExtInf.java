/*
 * Models one media segment of an M3U8 playlist. parse folds a segment's tag lines and URI line
 * into a duration, a byte range and an absolute URL, and attaches the key and map in force. The
 * getters split the "length@offset" range, and getFileName hashes the URL, offset and length into
 * a local .ts name, so different ranges of one URL get separate names.
 */
package com.jalriro.download.m3u8;

import com.alibaba.fastjson2.annotation.JSONField;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import app.util.FormatUtils;

public class ExtInf implements Serializable {

    public double duration;
    public String byteRange;
    public String url;

    public ExtXKey extXKey;
    public ExtXMap extXMap;

    /**
     * Marked not to serialize so fastjson keeps these derived values out of the stored JSON.
     */
    @JSONField(serialize = false)
    public long getByteRangeLength() {
        if (StringUtils.isEmpty(this.byteRange)) {
            return 0L;
        }

        String[] parts = this.byteRange.split("@");
        return Long.parseLong(parts[0]);
    }

    @JSONField(serialize = false)
    public long getByteRangeOffset() {
        if (StringUtils.isEmpty(this.byteRange)) {
            return 0L;
        }

        String[] parts = this.byteRange.split("@");
        // "1000@500" gives length 1000 and offset 500; "1000" alone gives offset 0.
        if (parts.length < 2) {
            return 0L;
        }
        return Long.parseLong(parts[1]);
    }

    @JSONField(serialize = false)
    public String getFileName() {
        // For example, url@500-1000 is MD5-hashed and ".ts" is appended.
        return FormatUtils.md5(url + "@" + getByteRangeOffset() + "-" + getByteRangeLength()) + ".ts";
    }

    public static ExtInf parse(String baseUrl, List<String> extInfLines, ExtXKey extXKey,
            ExtXMap extXMap) {
        ExtInf extInf = new ExtInf();
        // A key is attached only when METHOD is non-empty; ExtXKey.parse empties METHOD for NONE,
        // which leaves the segment unencrypted.
        if (extXKey != null && StringUtils.isNotEmpty(extXKey.METHOD)) {
            extInf.extXKey = extXKey;
        }
        if (extXMap != null) {
            extInf.extXMap = extXMap;
        }

        for (int i = 0; i < extInfLines.size(); i++) {
            String line = extInfLines.get(i);
            if (line.startsWith("#")) {
                if(line.startsWith("#EXTINF")) {
                    try {
                        // "#EXTINF:9.97,title" yields 9.97; a failed parse only prints and leaves
                        // duration at 0.
                        extInf.duration = Double.parseDouble(
                                line.split(":")[1].split(",")[0]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (line.startsWith("#EXT-X-BYTERANGE")) {
                    extInf.byteRange = line.split(":")[1].trim();
                }
                continue;
            }

            // Each non-tag line is resolved against baseUrl, so the last one seen becomes the
            // segment URL.
            extInf.url = FormatUtils.resolveUrl(baseUrl, line);
        }

        return extInf;
    }
}
