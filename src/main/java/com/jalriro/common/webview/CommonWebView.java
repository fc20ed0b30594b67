/*
 * Extends the platform WebView so that init configures settings, a chrome client, a navigation
 * client, a download listener, a long-press handler and a service worker client, then applies the
 * per-config switches in applySettings. Page events, URL blocking, request interception and
 * new-window creation go to the WebViewCallback listener. Feature switches come from
 * WebViewConfig. Loaded resources are recorded in a RequestMonitor, which is cleared on each
 * loadUrl, goBack and reload. init must run before any load or navigation, because those paths use
 * the listener, config and monitor fields it sets. The static ServiceWorkerController is shared by
 * every instance and points at whichever view last ran applySettings.
 */
package com.jalriro.common.webview;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONWriter;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

import res.Drawables;
import res.Ids;
import res.Layouts;
import res.Styles;

import app.util.SystemUtils;
import app.util.DialogUtils;
import app.util.DocumentUtils;
import app.util.FileHelper;
import util.KeyboardUtils;
import app.util.LogUtils;
import app.util.PermissionUtils;
import app.util.UiThreadRunner;
import app.activity.ActivityHost;

/**
 * A WebView whose behaviour is fixed by init. The listener decides what is blocked, allowed or
 * intercepted, and config supplies switches read by init, by applySettings and by the clients
 * created there.
 */
public class CommonWebView extends WebView {
    protected Dialog dialog;
    protected Consumer<JSONObject> resultConsumer;
    /**
     * The decor view's system UI flags, saved when showCustomView enters fullscreen.
     * hideCustomView restores them and then resets this field to 0.
     */
    private int savedUiVisibility;
    /**
     * Non-null only while a custom fullscreen view is showing. hasCustomView reads it so that
     * goBack and canGoBack close fullscreen before doing history navigation.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    private WebChromeClient webChromeClient;
    private WebViewClient webViewClient;
    /**
     * Sends service worker fetches through the same shouldInterceptRequest as page requests, so
     * blocking, monitoring and listener interception apply to both.
     */
    private ServiceWorkerClient serviceWorkerClient;
    /**
     * Created in init from config.readContentTypes, and cleared by loadUrl, goBack and reload so
     * that it holds the resources of the current page.
     */
    private RequestMonitor requestMonitor;
    private WebViewConfig config;
    private WebViewCallback listener;
    /**
     * Set true when progress reaches 100, when content becomes visible and when the page finishes,
     * and set false when a page starts. It is volatile so a read on another thread sees the latest
     * write from the WebView callbacks.
     */
    private volatile boolean pageLoaded;

    /**
     * One controller for the whole process, created lazily by the first init. Each applySettings
     * call replaces its client with the calling view's serviceWorkerClient.
     */
    private static ServiceWorkerController serviceWorkerController;

    private static final String TAG = CommonWebView.class.getSimpleName();

    public CommonWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Uses the scroll range, which is the full laid-out content height, rather than the view's own
     * visible height.
     */
    public int getPageHeight() {
        return this.computeVerticalScrollRange();
    }

    /**
     * Likewise the full content width taken from the horizontal scroll range.
     */
    public int getPageWidth() {
        return this.computeHorizontalScrollRange();
    }

    public RequestMonitor getRequestMonitor() {
        return requestMonitor;
    }

    protected WebViewCallback getCallback() {
        return listener;
    }

    /**
     * Must be called once before the view loads anything. It stores config and listener, applies
     * the fixed settings, builds the chrome client, navigation client and service worker client,
     * creates the monitor, exposes the JS bridge, and finally runs applySettings for the
     * switchable options.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void init(WebViewConfig config, WebViewCallback listener) {
        // The service worker settings are process-wide, so only the first instance to initialise
        // sets them.
        if (serviceWorkerController == null) {
            serviceWorkerController = ServiceWorkerController.getInstance();
            ServiceWorkerWebSettings swSettings = serviceWorkerController.getServiceWorkerWebSettings();
            swSettings.setAllowContentAccess(true);
            swSettings.setAllowFileAccess(true);
        }
        this.config = config;
        this.listener = listener;
        //首次加载时，初始化缩放
        setInitialScale(25);
        WebSettings settings = getSettings();
        // Configure related browser settings
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        // File access stays on for the view itself, but pages loaded from file URLs get no extra
        // access to other file or cross-origin content.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        settings.setGeolocationEnabled(true);
        // Configure browser cache mode
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);

        // Configure support for the zoom option
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        // The wide viewport honours the page's viewport meta tag, and overview mode zooms out so
        // the content width fits the screen.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        //autoplay for videos if needed
        settings.setMediaPlaybackRequiresUserGesture(config.mediaRequiresGesture());

        //allow to load new windows (targets='_blank')
        settings.setSupportMultipleWindows(true);

        //Different font sizes, with 16 default
        settings.setDefaultFontSize(16);
        settings.setDefaultFixedFontSize(16);

        //Configure WebChromeClient to intercept various requests from JS in the browser
        this.webChromeClient = new WebChromeClient() {
            @Override
            public void onHideCustomView() {
                CommonWebView.this.hideCustomView();
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress of 100 also counts as loaded, in addition to the page callbacks of the
                // navigation client.
                if (newProgress >= 100) pageLoaded = true;
                listener.onProgressChanged(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                listener.onTitleReceived(title);
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                listener.onPageIconReceived(icon);
            }

            @Override
            public void onShowCustomView(View content, CustomViewCallback callback) {
                CommonWebView.this.showCustomView(content, callback);
            }

            @Override
            public void onCloseWindow(WebView window) {
                listener.onClose();
            }

            // result.cancel runs right after the dialog is requested, so the page's alert call
            // returns at once instead of waiting for the user. Returning true stops WebView from
            // showing its own dialog.
            @Override
            public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
                Activity activity = (Activity) CommonWebView.this.getContext();
                DialogUtils.showAlert(activity, message);
                result.cancel();
                return true;
            }

            @Override
            public boolean onJsConfirm(final WebView view, final String url, final String message, final JsResult result) {
                Activity activity = (Activity) CommonWebView.this.getContext();
                DialogUtils.confirm(activity, message, confirm -> {
                    if (confirm) {
                        result.confirm();
                    } else {
                        result.cancel();
                    }
                });
                return true;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Errors are logged with source and line, and other levels with the message only.
                // Returning true suppresses WebView's own console logging.
                if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    LogUtils.logError(TAG, "WebView日志: " + consoleMessage.message() + "  " + consoleMessage.sourceId() + " " + consoleMessage.lineNumber());
                } else {
                    LogUtils.logDebug(TAG, "WebView日志: " + consoleMessage.message());
                }
                return true;
            }

            // Only the audio capture resource is mapped to an Android permission, RECORD_AUDIO. If
            // the runtime request succeeds, every resource the page asked for is granted. If it
            // fails, the request is neither granted nor denied.
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                ActivityHost activity = (ActivityHost) CommonWebView.this.getContext();
                Set<String> permissions = new HashSet<>();

                //权限类型:
                //android.webkit.resource.AUDIO_CAPTURE = 录音权限
                boolean containAudioPermission = false;

                // Substring match on the resource name, so android.webkit.resource.AUDIO_CAPTURE
                // matches.
                for (String permission : request.getResources()) {
                    if (permission.contains("AUDIO_CAPTURE")) {
                        containAudioPermission = true;
                    }
                }

                if (containAudioPermission) {
                    permissions.add(Manifest.permission.RECORD_AUDIO);
                }

                // For a page asking for audio and video capture, only RECORD_AUDIO is requested,
                // and on success both resources are granted. A request without audio passes an
                // empty array.
                activity.requestPermissions(permissions.toArray(new String[permissions.size()]), result -> {
                    if (result) {
                        request.grant(request.getResources());
                    }
                });
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                Activity activity = (Activity) CommonWebView.this.getContext();
                DialogUtils.showPrompt(activity, message, defaultValue, new DialogUtils.PromptCallback() {
                    @Override
                    public void onResult(boolean confirm, String value) {
                        if (confirm) {
                            result.confirm(value);
                        } else {
                            result.cancel();
                        }
                    }
                });
                return true;
            }

            // Windows opened without a user gesture are refused by returning false. So are windows
            // from an opener page whose URL, view.getUrl, fails listener.shouldAllowUrl, since the
            // target URL of the new window is not known yet.
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
                                          Message resultMsg) {
                if (!isUserGesture) {
                    return false;
                }
                if (!listener.shouldAllowUrl(view.getUrl())) {
                    return false;
                }
                WebView newWebView;
                // Dialog-style windows open in a PopupWebView. Others use a view from the
                // listener, tagged as a popup so that shouldOverrideUrlLoading can call onBack
                // when that view hits a blocked URL.
                if (isDialog) {
                    PopupWebView popupWindow = new PopupWebView(CommonWebView.this.getContext(), config);
                    popupWindow.show();
                    newWebView = popupWindow.getWebView();
                } else {
                    newWebView = listener.createWebView();
                    NewWindowTag tag = new NewWindowTag();
                    tag.popup = true;
                    newWebView.setTag(tag);
                }
                // Handing the new view back through the transport and sending the message is what
                // makes WebView load the new window's content into it.
                WebViewTransport transport = (WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                ActivityHost activity = (ActivityHost) CommonWebView.this.getContext();
                PermissionUtils.requestLocationPermission(activity, result -> {
                    if (result) {
                        callback.invoke(origin, true, false);
                    }
                });
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            // Only one file can be picked, so a single-element array is returned. Passing null on
            // cancel tells WebView the chooser ended without a selection.
            @Override
            public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                ActivityHost activity = (ActivityHost) CommonWebView.this.getContext();
                DocumentUtils.openDocument(activity, null, new DocumentUtils.FileSelectionCallback() {
                    @Override
                    public void onFileSelected(Uri uri, String name, long size) {
                        Uri[] uris = {uri};
                        filePathCallback.onReceiveValue(uris);
                    }

                    @Override
                    public void onCancel() {
                        filePathCallback.onReceiveValue(null);
                    }
                });
                return true;
            }
        };
        this.setWebChromeClient(webChromeClient);
        this.webViewClient = new WebViewClient() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("url", request.getUrl().toString());
                jsonObject.put("isRedirect", request.isRedirect());
                jsonObject.put("hasGesture", request.hasGesture());
                jsonObject.put("isForMainFrame", request.isForMainFrame());
                jsonObject.put("getMethod", request.getMethod());
                jsonObject.put("getRequestHeaders", request.getRequestHeaders());
                android.util.Log.d(TAG, "拦截页面跳转:\n" + jsonObject.toJSONString(JSONWriter.Feature.PrettyFormat));
                String url = request.getUrl().toString();

                if (url.startsWith("view-source:")) {
                    return false;
                }

                if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file://")) {
                    listener.onResourceOverride(request);
                    return true;
                }
                if (listener.shouldBlockUrl(url)) {
                    // A blocked redirect calls onBack, and a blocked load inside a popup view
                    // calls it again, so one request can trigger onBack twice.
                    if (request.isRedirect()) {
                        listener.onBack();
                    }
                    // The tag is null for views that onCreateWindow did not create as popups.
                    NewWindowTag tag = (NewWindowTag) CommonWebView.this.getTag();
                    if (tag != null && tag.popup) {
                        listener.onBack();
                    }
                    Toast.makeText(CommonWebView.this.getContext(), "page blocked by adblocker", Toast.LENGTH_SHORT).show();
                    return true;
                }
                if (StringUtils.equals(url, CommonWebView.this.getUrl())) {
                    return false;
                }
                // Non-redirect, non-gesture navigations are still recorded, because this happens
                // before those checks. The entry is filed under the URL of the page being left.
                if (config.monitorRequests()) {
                    requestMonitor.addPageResource(CommonWebView.this.getUrl(), request);
                }
                if (request.isRedirect()) {
                    return false;
                }
                if (request.hasGesture()) {
                    KeyboardUtils.hideKeyboard((Activity) CommonWebView.this.getContext(), null);
                    return listener.onResourceRequest(request);
                }
                return false;
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("url", url);
                jsonObject.put("isRedirect", request.isRedirect());
                jsonObject.put("hasGesture", request.hasGesture());
                jsonObject.put("isForMainFrame", request.isForMainFrame());
                jsonObject.put("method", request.getMethod());
                jsonObject.put("headers", request.getRequestHeaders());

                if (config.debugLogging()) {
                    android.util.Log.d(TAG, "拦截资源请求:\n" + jsonObject.toJSONString(JSONWriter.Feature.PrettyFormat));
                }

                //广告过滤
                if (listener.shouldBlockUrl(url)) {
                    // Blocked resources are still recorded when monitoring is on, but through
                    // addResource, not under the page URL.
                    if (config.monitorRequests()) {
                        requestMonitor.addResource(request);
                    }
                    // An empty text/html body, so the blocked resource resolves to nothing instead
                    // of an error.
                    return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream(new byte[]{}));
                }

                //自定义资源拦截
                if (config.monitorRequests()) {
                    Activity activity = (Activity) CommonWebView.this.getContext();
                    // getUrl must be read on the UI thread, so recording the resource against the
                    // current page is posted there from this background thread.
                    UiThreadRunner.run(activity, () -> {
                        requestMonitor.addPageResource(CommonWebView.this.getUrl(), request);
                    });
                }
                WebResourceResponse response = listener.interceptRequest(request);
                if (response != null) {
                    return response;
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                pageLoaded = true;
                // The asset scripts are read again on every page finish and commit, so edits to
                // the asset files take effect without caching.
                String code = FileHelper.readAsset(CommonWebView.this.getContext(), "common_webview.js");
                if (config.forceScale()) {
                    code += FileHelper.readAsset(CommonWebView.this.getContext(), "common_webview_forcescale.js");
                }
                if (config.desktopMode()) {
                    code += FileHelper.readAsset(CommonWebView.this.getContext(), "common_webview_desktop.js");
                }
                CommonWebView.this.evaluateJavascript(code, null);
                listener.onPageFinished(url);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                pageLoaded = true;
                String code = FileHelper.readAsset(CommonWebView.this.getContext(), "common_webview.js");
                if (config.forceScale()) {
                    code += FileHelper.readAsset(CommonWebView.this.getContext(), "common_webview_forcescale.js");
                }
                if (config.desktopMode()) {
                    code += FileHelper.readAsset(CommonWebView.this.getContext(), "common_webview_desktop.js");
                }
                CommonWebView.this.evaluateJavascript(code, null);
                listener.onPageStarted(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Only clears the loaded flag; the listener is not notified here.
                pageLoaded = false;
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler,
                                                  String host, String realm) {
                Activity activity = (Activity) CommonWebView.this.getContext();
                Dialog authDialog = DialogUtils.createDialog(activity, Layouts.dialog_http_auth);
                authDialog.setCancelable(false);
                View authView = authDialog.getWindow().getDecorView().getRootView();
                final EditText etName = authView.findViewById(Ids.et_name);
                final EditText etPwd = authView.findViewById(Ids.et_password);

                authView.findViewById(Ids.btn_cancel).setOnClickListener(v -> {
                    DialogUtils.dismiss(authDialog);
                    handler.cancel();
                });
                authView.findViewById(Ids.btn_ok).setOnClickListener(v -> {
                    String loginName = etName.getText().toString();
                    String loginPwd = etPwd.getText().toString();
                    if (StringUtils.isNotEmpty(loginName) && StringUtils.isNotEmpty(loginPwd)) {
                        DialogUtils.dismiss(authDialog);
                        handler.proceed(loginName, loginPwd);
                    }
                });
                DialogUtils.show(authDialog);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                if (config.ignoreSslErrors()) {
                    handler.proceed();
                } else {
                    Activity activity = (Activity) CommonWebView.this.getContext();
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, Styles.dialog_theme);
                    String message = "SSL Certificate error. Do you want to continue anyway?";
                    builder.setMessage(message);
                    builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.proceed();
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    DialogUtils.show(dialog);
                }
            }
        };
        this.setWebViewClient(webViewClient);

        this.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String urlToDownload, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // Only URLs beginning with http, which includes https, reach the listener, so blob
                // and data downloads are dropped.
                if (urlToDownload != null && urlToDownload.startsWith("http")) {
                    listener.onDownloadStart(urlToDownload, userAgent, mimeType, contentLength);
                }
            }
        });

        // handleLongPress always returns false, so WebView's own long-press handling still runs.
        this.setOnLongClickListener(v -> handleLongPress(v));

        serviceWorkerClient = new ServiceWorkerClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                Log.d(TAG, "拦截sw请求: " + request.getUrl().toString());
                // Reuses the page client's interception with this view as the WebView, so service
                // worker fetches go through the same blocking and monitoring.
                return webViewClient.shouldInterceptRequest(CommonWebView.this, request);
            }
        };

        // The clients built above read requestMonitor through the field when they run, so creating
        // it after them is fine as long as it exists before the first load.
        requestMonitor = new RequestMonitor(config.readContentTypes());
        // Exposes a JsBridge bound to this view to page scripts as window.__native__.
        addJavascriptInterface(new JsBridge(this), "__native__");
        applySettings();
    }

    @Override
    public void loadUrl(String url) {
        this.loadUrl(url, null);
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        // A blocked URL loads nothing: the listener is asked to go back and a toast is shown.
        if (listener.shouldBlockUrl(url)) {
            CommonWebView.this.listener.onBack();
            Toast.makeText(CommonWebView.this.getContext(), "page blocked by adblocker", Toast.LENGTH_SHORT).show();
        } else {
            requestMonitor.clear();
            super.loadUrl(url, additionalHttpHeaders);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        if (listener != null) {
            visibility = listener.mapVisibility(visibility);
        }
        super.onWindowVisibilityChanged(visibility);
    }

    @Override
    public void onResume() {
        super.onResume();
        applySettings();
    }

    /**
     * Without a fullscreen container from config the request is ignored and the callback is never
     * stored. Otherwise the WebView is hidden and the content goes into an inflated player inside
     * the container. The current system UI flags are saved, and immersive fullscreen flags are
     * set.
     */
    private void showCustomView(View content, WebChromeClient.CustomViewCallback callback) {
        Activity activity = (Activity) this.getContext();
        ViewGroup fullscreenContainer = config.fullscreenContainer();
        if (fullscreenContainer == null) {
            return;
        }
        this.setVisibility(GONE);
        //初始化进入全屏布局
        @SuppressLint("ClickableViewAccessibility") RelativeLayout fullscreenPlayer = (RelativeLayout) LayoutInflater.
                from(activity).inflate(Layouts.fullscreen_player, null);
        ImageView ivOrientation = fullscreenPlayer.findViewById(Ids.iv_orientation);
        ivOrientation.setOnClickListener(v -> toggleOrientation(activity, ivOrientation, v));
        fullscreenPlayer.findViewById(Ids.btn_close_prompt)
                .setOnClickListener(v -> hidePrompt(fullscreenPlayer, v));
        // Index 0 puts the video content beneath the player's own controls, which RelativeLayout
        // draws later and so on top.
        fullscreenPlayer.addView(content, 0);
        fullscreenContainer.setVisibility(View.VISIBLE);
        fullscreenContainer.addView(fullscreenPlayer, RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        // Storing the callback marks fullscreen as active for hasCustomView, goBack and canGoBack.
        this.customViewCallback = callback;
        //隐藏原来的界面内容
        View decorView = activity.getWindow().getDecorView();
        this.savedUiVisibility = decorView.getSystemUiVisibility();
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);

        // When config turns the prompt off it is hidden from the start; otherwise the user closes
        // it with the close button.
        if (!config.showPrompt()) {
            View layoutPrompt = fullscreenPlayer.findViewById(Ids.layout_prompt);
            layoutPrompt.setVisibility(GONE);
        }

        // Forced landscape also sets the matching icon so toggleOrientation's next tap switches
        // back to unspecified.
        if (config.forceLandscape()) {
            ivOrientation.setImageResource(Drawables.ic_orientation_landscape);
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        ActionMode actionMode = super.startActionMode(callback);
        return addCustomMenuItem(actionMode);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        ActionMode actionMode = super.startActionMode(callback, type);
        return addCustomMenuItem(actionMode);
    }

    private void hideCustomView() {
        // Undoes showCustomView in reverse order: restores the UI flags, empties and hides the
        // container, notifies WebView once through the callback and clears it, frees the
        // orientation, and shows the WebView again.
        Activity activity = (Activity) this.getContext();
        ViewGroup fullscreenContainer = config.fullscreenContainer();
        if (fullscreenContainer == null) {
            return;
        }
        View decorView = activity.getWindow().getDecorView();
        decorView.setSystemUiVisibility(this.savedUiVisibility);
        this.savedUiVisibility = 0;

        fullscreenContainer.setVisibility(GONE);
        fullscreenContainer.removeAllViews();

        if (this.customViewCallback != null) {
            this.customViewCallback.onCustomViewHidden();
            this.customViewCallback = null;
        }
        // Orientation is reset to unspecified even if fullscreen never forced landscape.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        this.setVisibility(VISIBLE);
    }

    private boolean hasCustomView() {
        return this.customViewCallback != null;
    }

    @Override
    public void goBack() {
        if (CommonWebView.this.hasCustomView()) {
            CommonWebView.this.hideCustomView();
        } else {
            requestMonitor.clear();
            super.goBack();
        }
    }

    @Override
    public boolean canGoBack() {
        if (CommonWebView.this.hasCustomView()) {
            return true;
        }
        return super.canGoBack();
    }

    @Override
    public void reload() {
        requestMonitor.clear();
        super.reload();
    }

    @SuppressLint({"NewApi", "ClickableViewAccessibility", "SetJavaScriptEnabled"})
    private void applySettings() {
        WebSettings settings = CommonWebView.this.getSettings();
        // Configure JavaScript enablement
        settings.setJavaScriptEnabled(config.javaScriptEnabled());
        settings.setJavaScriptCanOpenWindowsAutomatically(!config.popupsBlocked());

        //Text zooming
        settings.setTextZoom(config.textZoom());

        // Manage cookies
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(this, config.thirdPartyCookiesEnabled());

        // set user agent
        String ua = config.desktopMode()
                ? "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0.3987.100 Safari/537.36"
                : config.userAgent(CommonWebView.this.getContext());
        settings.setUserAgentString(ua);

        // block network images
        settings.setBlockNetworkImage(config.blockNetworkImages());

        // Force dark follows the system dark mode, only on WebView builds that report the feature.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            WebSettingsCompat.setForceDark(settings, SystemUtils.isDarkMode(CommonWebView.this.getContext()) ? WebSettingsCompat.FORCE_DARK_ON : WebSettingsCompat.FORCE_DARK_OFF);
        }

        // set private mode
        settings.setSavePassword(!config.privateMode());
        settings.setSaveFormData(!config.privateMode());
        settings.setDatabaseEnabled(!config.privateMode());
        settings.setDomStorageEnabled(!config.privateMode());
        if (config.privateMode()) {
            cookieManager.setAcceptCookie(false);
            cookieManager.setAcceptThirdPartyCookies(this, false);
        }
        settings.setSafeBrowsingEnabled(config.safeBrowsing());

        // The controller is static, so this makes the most recently configured or resumed view
        // receive service worker requests.
        serviceWorkerController.setServiceWorkerClient(serviceWorkerClient);
    }

    private static void toggleOrientation(Activity activity, ImageView imageView, View clickedView) {
        // Toggles between sensor landscape and unspecified, based on the activity's current
        // requested orientation, and shows the icon for the new state.
        int drawableId;
        if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            drawableId = Drawables.ic_orientation_auto;
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            drawableId = Drawables.ic_orientation_landscape;
        }
        imageView.setImageResource(drawableId);
    }

    private static void hidePrompt(RelativeLayout fullscreenPlayer, View clickedView) {
        // Hides the prompt area of the given fullscreen player for the rest of that fullscreen
        // session.
        View layoutPrompt = fullscreenPlayer.findViewById(Ids.layout_prompt);
        layoutPrompt.setVisibility(GONE);
    }

    @Override
    public void destroy() {
        // In private mode session cookies are removed when the view is destroyed. The config null
        // check covers destroy before init.
        if (config != null && config.privateMode()) {
            CookieManager.getInstance().removeSessionCookies(null);
        }
        super.destroy();
    }

    @Override
    public void evaluateJavascript(@NonNull String script, @Nullable ValueCallback<String> resultCallback) {
        if (script == null) {
            return;
        }
        script = script.replace("\n", "");
        super.evaluateJavascript(script, resultCallback);
    }

    private boolean handleLongPress(View view) {
        // Long presses on unknown content, editable text, email, geo or phone hits are ignored.
        // Other hits, such as images or links, ask the page for the touched DOM element. Either
        // way false is returned.
        int[] types = new int[]{WebView.HitTestResult.UNKNOWN_TYPE, WebView.HitTestResult.EDIT_TEXT_TYPE,
                WebView.HitTestResult.EMAIL_TYPE, WebView.HitTestResult.GEO_TYPE,
                WebView.HitTestResult.PHONE_TYPE};

        WebView.HitTestResult testResult = getHitTestResult();
        for (int type : types) {
            if (testResult.getType() == type) {
                return false;
            }
        }

        //获取选中dom
        requestTouchDom();
        return false;
    }

    /**
     * Turns a value from evaluateJavascript into plain text: empty or the literal null gives null,
     * and one pair of surrounding double quotes is removed. For example, "abc" with quotes becomes
     * abc, and text without quotes is returned unchanged.
     */
    private String unquoteJs(String value) {
        if (StringUtils.isEmpty(value)) {
            return null;
        }
        if ("null".equals(value)) {
            return null;
        }
        if (value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
        }
        return value;
    }

    /**
     * Adds one item titled by config to the selection menu; a null title or null action mode adds
     * nothing. Clicking it requests the touched DOM and returns false.
     */
    private ActionMode addCustomMenuItem(ActionMode actionMode) {
        if (actionMode != null) {
            Menu menu = actionMode.getMenu();
            String title = config.menuItemTitle();
            if (title != null) {
                menu.add(title)
                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                requestTouchDom();
                                return false;
                            }
                        });
            }
        }
        return actionMode;
    }

    private void requestTouchDom() {
        // Calls the page function window.__webview__.getTouchDom, unquotes the result, parses it
        // into DomInfo and passes it to listener.onDomInfo. Any exception while parsing or
        // notifying is only printed.
        this.evaluateJavascript("window.__webview__.getTouchDom();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                try {
                    value = CommonWebView.this.unquoteJs(value);
                    DomInfo domInfo = JSON.parseObject(value, DomInfo.class);
                    android.util.Log.d(TAG, "选中Dom:" + JSON.toJSONString(domInfo, JSONWriter.Feature.PrettyFormat));
                    listener.onDomInfo(domInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
