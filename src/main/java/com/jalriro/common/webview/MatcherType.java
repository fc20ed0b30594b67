package com.jalriro.common.webview;

/**
 * What a site rule marks a request as.
 */
public enum MatcherType
{
    /**
     * The only kind a rule can mark.
     */
    Video
}
