package com.jalriro.common.webview;

/**
 * View tag of a web view opened for a new window.
 */
public class NewWindowTag
{
    /**
     * False by default; set by whoever opens the window.
     */
    public boolean popup;
}
