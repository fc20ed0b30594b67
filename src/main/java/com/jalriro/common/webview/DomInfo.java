package com.jalriro.common.webview;

/**
 * The page element last touched, as window.__webview__.getTouchDom() (common_webview.js) returns it.
 */
public class DomInfo
{
    /**
     * Fields default to null; check before use.
     */
    public String tagName;
    public String href;
    public String src;
    public String text;
}
