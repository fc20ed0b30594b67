/*
 * Parses an EXT-X-MAP line into a media initialization URI, resolved against the playlist URL,
 * plus its optional BYTERANGE attribute. Length, offset and a local file name are derived from
 * them the same way ExtInf derives them for segments.
 */
package com.jalriro.download.m3u8;

import parser.AttributeParser;

import com.alibaba.fastjson2.annotation.JSONField;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import app.util.FormatUtils;

public class ExtXMap implements Serializable {

    public String URI;
    public String byteRange;

    public static ExtXMap parse(String baseUrl, String extXMapLine) {
        ExtXMap extXMap = new ExtXMap();
        Map<String, String> map = AttributeParser.parseAttributes(extXMapLine);
        extXMap.URI = FormatUtils.resolveUrl(baseUrl, map.get("URI"));
        extXMap.byteRange = map.get("BYTERANGE");
        return extXMap;
    }

    @JSONField(serialize = false)
    public long getByteRangeLength() {
        if (StringUtils.isEmpty(this.byteRange)) {
            return 0L;
        }

        // An empty range gives length 0 above; otherwise the part before "@" is the length.
        String[] parts = this.byteRange.split("@");
        return Long.parseLong(parts[0]);
    }

    @JSONField(serialize = false)
    public long getByteRangeOffset() {
        if (StringUtils.isEmpty(this.byteRange)) {
            return 0L;
        }

        String[] parts = this.byteRange.split("@");
        // Without "@", as in "720", the offset is 0.
        if (parts.length < 2) {
            return 0L;
        }
        return Long.parseLong(parts[1]);
    }

    @JSONField(serialize = false)
    public String getFileName() {
        // Hashing the URI with the offset and length keeps different ranges of one file under
        // separate names.
        return FormatUtils.md5(URI + "@" + getByteRangeOffset() + "-" + getByteRangeLength()) + ".ts";
    }
}
