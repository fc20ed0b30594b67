package com.jalriro.common.webview;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebSettings;

/**
 * Settings a host gives CommonWebView; a host overrides the ones it changes.
 */
public class WebViewConfig
{
    public boolean mediaRequiresGesture()
    {
        return true;
    }

    // RequestMonitor reads the response content type of unclear requests
    public boolean readContentTypes()
    {
        return false;
    }

    public boolean monitorRequests()
    {
        return false;
    }

    public boolean debugLogging()
    {
        return false;
    }

    public boolean forceScale()
    {
        return false;
    }

    public boolean desktopMode()
    {
        return false;
    }

    public boolean ignoreSslErrors()
    {
        return false;
    }

    public boolean showPrompt()
    {
        return true;
    }

    public boolean forceLandscape()
    {
        return false;
    }

    public boolean javaScriptEnabled()
    {
        return true;
    }

    public boolean popupsBlocked()
    {
        return true;
    }

    public boolean thirdPartyCookiesEnabled()
    {
        return false;
    }

    public boolean blockNetworkImages()
    {
        return false;
    }

    public boolean privateMode()
    {
        return false;
    }

    public boolean safeBrowsing()
    {
        return true;
    }

    // Holds the page's fullscreen video; null leaves fullscreen off
    public ViewGroup fullscreenContainer()
    {
        return null;
    }

    public int textZoom()
    {
        // Percent of normal text size. 100 leaves it unchanged; 150 is half again larger.
        return 100;
    }

    public String userAgent(Context context)
    {
        // The system WebView's default string for this device.
        return WebSettings.getDefaultUserAgent(context);
    }

    // Title of an extra text-selection menu item; null adds none
    public String menuItemTitle()
    {
        return null;
    }
}
