/*
 * The hooks a CommonWebView calls during its life. Subclasses must handle back, page finish,
 * progress and close. The other hooks default to no-ops, to blocking nothing and allowing
 * everything, to an unchanged visibility, and to intercepting no request.
 */
package com.jalriro.common.webview;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public abstract class WebViewCallback
{
    private CommonWebView host;

    public WebViewCallback(CommonWebView webView)
    {
        this.host = webView;
    }

    public abstract void onBack();

    public boolean shouldBlockUrl(String url)
    {
        return false;
    }

    public boolean shouldAllowUrl(String url)
    {
        return true;
    }

    public void onDownloadStart(String url, String userAgent, String mimeType, long contentLength)
    {
    }

    public void onDomInfo(DomInfo domInfo)
    {
    }

    public boolean onResourceOverride(WebResourceRequest request)
    {
        return false;
    }

    /**
     * Builds a WebView that never loads its first navigation. The view is destroyed and the
     * request is passed to onResourceOverride, whose result is ignored here.
     */
    public WebView createWebView()
    {
        final WebView webView = new WebView(host.getContext());
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                webView.destroy();
                onResourceOverride(request);
                return true;
            }
        });
        return webView;
    }

    public boolean onResourceRequest(WebResourceRequest request)
    {
        return false;
    }

    public void onPageStarted(String url)
    {
    }

    public abstract void onPageFinished(String url);

    public abstract void onProgressChanged(int progress);

    public void onPageIconReceived(Bitmap bitmap)
    {
    }

    public void onTitleReceived(String title)
    {
    }

    public abstract void onClose();

    /**
     * The default returns the given visibility unchanged.
     */
    public int mapVisibility(int visibility)
    {
        return visibility;
    }

    /**
     * The default returns null and intercepts nothing.
     */
    public WebResourceResponse interceptRequest(WebResourceRequest request)
    {
        return null;
    }
}
