/*
 * Parses an EXT-X-KEY attribute line into a method, an IV and a key URI resolved against the
 * playlist URL. A METHOD of "none" or "NONE" clears all three fields, so ExtInf.parse treats the
 * key as absent.
 */
package com.jalriro.download.m3u8;

import parser.AttributeParser;

import java.io.Serializable;
import java.util.Map;

import app.util.FormatUtils;

public class ExtXKey implements Serializable {

    public String METHOD;
    public String IV;
    public String URI;

    public static ExtXKey parse(String baseUrl, String extXKeyLine) {
        ExtXKey extXKey = new ExtXKey();
        Map<String, String> map = AttributeParser.parseAttributes(extXKeyLine);
        extXKey.METHOD = map.get("METHOD");
        extXKey.IV = map.get("IV");
        extXKey.URI = FormatUtils.resolveUrl(baseUrl, map.get("URI"));
        if ("none".equals(extXKey.METHOD) || "NONE".equals(extXKey.METHOD)) {
            extXKey.METHOD = null;
            extXKey.URI = null;
            extXKey.IV = null;
        }
        return extXKey;
    }
}
