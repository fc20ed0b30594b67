/*
 * Parses an EXT-X-MEDIA line into rendition attributes (type, group, name, language and URI) and
 * builds a short display label from the name and language.
 */
package com.jalriro.download.m3u8;

import parser.AttributeParser;

import com.alibaba.fastjson2.annotation.JSONField;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import app.util.FormatUtils;

public class ExtXMedia implements Serializable {

    /**
     * Compared against the TYPE attribute value.
     */
    public static final String Type_SUBTITLES = "SUBTITLES";
    public static final String Type_AUDIO = "AUDIO";

    public String TYPE;
    public String GROUP_ID;
    public String NAME;
    public String LANGUAGE;
    public String URI;

    public static ExtXMedia parse(String baseUrl, String extXMediaLine) {
        ExtXMedia extXMedia = new ExtXMedia();
        Map<String, String> map = AttributeParser.parseAttributes(extXMediaLine);
        extXMedia.TYPE = map.get("TYPE");
        extXMedia.GROUP_ID = map.get("GROUP-ID");
        extXMedia.NAME = map.get("NAME");
        extXMedia.LANGUAGE = map.get("LANGUAGE");
        // URI is resolved only when the attribute exists; otherwise it stays null.
        if (map.get("URI") != null) {
            extXMedia.URI = FormatUtils.resolveUrl(baseUrl, map.get("URI"));
        }
        // A missing name becomes "unknown", so the label below always starts with text.
        if (StringUtils.isEmpty(extXMedia.NAME)) {
            extXMedia.NAME = "unknown";
        }
        return extXMedia;
    }

    @JSONField(serialize = false)
    public String getSummaryInfo() {
        // NAME "English" with LANGUAGE "en" gives "English en"; without a language it gives just
        // "English".
        String info = this.NAME;
        if (StringUtils.isNotEmpty(LANGUAGE)) {
            info += " " + LANGUAGE;
        }
        return info;
    }
}
