/*
 * Robolectric tests drive a CommonWebView through its shadowed WebViewClient and WebChromeClient
 * callbacks and through the JavaScript interface it registers. They then check what reached the
 * test callback, the app's dialogs, the host activity and the request monitor. setUp builds a host
 * activity and initialises the view with request monitoring switched on. It also installs a
 * callback that records events into the shared calls list and loads PAGE, so every test starts
 * with that page current. The last test uses RequestMonitor on its own, and both kinds of test
 * build fake WebResourceRequests with the request helper.
 */
package com.jalriro.common.webview;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.tplayer.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.activity.ActivityHost;
import docs.FolderDocumentsProvider;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class CommonWebViewTest {
    /**
     * Loaded in setUp and expected back both as the finished URL and as the pageUrl of listed
     * requests.
     */
    private static final String PAGE = "https://site.example/watch";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityHost host;
    private CommonWebView webView;
    /**
     * Tests compare the whole list, so event order matters and any extra recorded event breaks
     * equality; onClose records nothing and never appears here.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(ActivityHost.class).setup().get();
        webView = new CommonWebView(host, null);
        // With monitoring on, requests passed to shouldInterceptRequest are kept by the view,
        // which the bridge test later reads back through getRequestList.
        webView.init(new WebViewConfig() {
            @Override
            public boolean monitorRequests() {
                return true;
            }
        }, new WebViewCallback(webView) {
            @Override
            public void onBack() {
                calls.add("back");
            }

            @Override
            public void onPageFinished(String url) {
                calls.add("finished " + url);
            }

            @Override
            public void onProgressChanged(int p) {
                calls.add("progress " + p);
            }

            @Override
            public void onClose() {
            }
        });
        webView.loadUrl(PAGE);
    }

    @Test
    public void pageLoadReportsProgressAndRunsThePageScript() {
        // No real page loads under Robolectric, so the test fires progress and then page-finished
        // itself, in that order, to match the expected list.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 60);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PAGE);

        assertEquals(List.of("progress 60", "finished " + PAGE), calls);
        // The view injects its page script on page-finished; the checks pin only the script's
        // opening guard and one name it must contain, not its full text.
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script.startsWith("(function () {    if (window.__webview__) {"));
        assertTrue(script.contains("getTouchDom"));
    }

    @Test
    public void jsDialogsHttpAuthAndFileChooserUseTheApp() throws Exception {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // Returning true means the view shows its own dialog for the alert; the no-op receivers
        // are enough because only the results' stored values are read.
        assertTrue(chrome.onJsAlert(webView, PAGE, "Hello", new JsResult(r -> { })));
        assertEquals("Hello", message(ShadowDialog.getLatestDialog()));

        JsResult confirm = new JsResult(r -> { });
        chrome.onJsConfirm(webView, PAGE, "Leave?", confirm);
        // The helper idles the main looper so the dialog's click handling has finished before the
        // confirm result is read.
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(confirm.getResult());

        JsPromptResult prompt = new JsPromptResult(r -> { });
        // The prompt's default value "Bob" is left unchanged, so pressing OK must hand back
        // exactly that default.
        chrome.onJsPrompt(webView, PAGE, "Name?", "Bob", prompt);
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Bob", prompt.getStringResult());

        String[] login = new String[2];
        // The view answers the auth request with a dialog holding name and password fields; OK
        // must pass both to proceed and dismiss the dialog.
        shadowOf(webView).getWebViewClient().onReceivedHttpAuthRequest(webView, new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                login[0] = username;
                login[1] = password;
            }
        }, "site.example", "members");
        Dialog auth = ShadowDialog.getLatestDialog();
        ((EditText) auth.findViewById(R.id.et_name)).setText("ann");
        ((EditText) auth.findViewById(R.id.et_password)).setText("secret");
        auth.findViewById(R.id.btn_ok).performClick();
        assertArrayEquals(new String[]{"ann", "secret"}, login);
        assertFalse(auth.isShowing());

        // The folder is served through FolderDocumentsProvider so the returned document URI points
        // at a real file, "root/photo.jpg" inside that provider.
        File folder = tmp.newFolder();
        Files.write(new File(folder, "photo.jpg").toPath(), "jpeg".getBytes(UTF_8));
        FolderDocumentsProvider.start(folder);
        Uri photo = DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY, "root/photo.jpg");
        Uri[][] chosen = new Uri[1][];
        // With null chooser params the view must still launch ACTION_OPEN_DOCUMENT for a result;
        // the picked URI comes back as a one-element array.
        chrome.onShowFileChooser(webView, uris -> chosen[0] = uris, null);
        Intent pick = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(host).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, chosen[0]);
    }

    @Test
    public void bridgeGoesBackLocksOrientationListsRequestsAndExtractsMediaByQuality() {
        // "__native__" is the name under which the view exposes its bridge object to page scripts.
        JsBridge bridge = (JsBridge) shadowOf(webView).getJavascriptInterface("__native__");
        bridge.back();
        assertEquals(List.of("back"), calls);
        // "landscape" maps to sensor landscape, and "portrait" resets the activity to unspecified
        // rather than forcing portrait, as the two assertions show.
        bridge.lockOrientation("landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, host.getRequestedOrientation());
        bridge.lockOrientation("portrait");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, host.getRequestedOrientation());

        // Two requests are recorded, and filtering by "clip" leaves only the mp4, tagged with the
        // page that was current when it was seen.
        shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request("https://cdn.example/clip.mp4", Map.of()));
        shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request("https://cdn.example/app.js", Map.of()));
        JSONArray listed = JSON.parseArray(bridge.getRequestList("clip"));
        assertEquals(1, listed.size());
        assertEquals(PAGE, listed.getJSONObject(0).getString("pageUrl"));

        JSONObject[] result = new JSONObject[1];
        // The merged extraction result is handed to resultConsumer instead of being returned from
        // the bridge call.
        webView.resultConsumer = r -> result[0] = r;
        // Worked input: videos tagged 360p, none, 1080P, 720p, plus a second 720 URL without
        // quality. The result is sorted by number, highest first, with "P" case ignored. The
        // untagged entry follows, the duplicate URL is dropped and the monitored clip.mp4 is
        // appended last. The data: image is dropped, and the empty audio array stays empty.
        bridge.onMediaExtract("{\"videoArray\":[{\"url\":\"https://v.example/360\",\"quality\":\"360p\"},"
                + "{\"url\":\"https://v.example/any\"},{\"url\":\"https://v.example/1080\",\"quality\":\"1080P\"},"
                + "{\"url\":\"https://v.example/720\",\"quality\":\"720p\"},{\"url\":\"https://v.example/720\"}],"
                + "\"imageArray\":[{\"url\":\"https://i.example/a.png\"},{\"url\":\"data:image/png;base64,AA\"}],\"audioArray\":[]}");
        assertEquals(List.of("https://v.example/1080", "https://v.example/720", "https://v.example/360",
                "https://v.example/any", "https://cdn.example/clip.mp4"), urls(result[0].getJSONArray("video")));
        assertEquals(List.of("https://i.example/a.png"), urls(result[0].getJSONArray("img")));
        assertTrue(result[0].getJSONArray("audio").isEmpty());
    }

    @Test
    public void requestsAreGroupedByHeadersThenExtensions() {
        // Built directly, without a view, so grouping can be checked on a fixed set of requests.
        RequestMonitor monitor = new RequestMonitor(false);
        // Each row is a URL, optionally followed by one header name and its value.
        String[][] requests = {
                {"https://a.example/page", "Accept", "text/html,application/xhtml+xml"},
                {"https://a.example/style", "Accept", "text/css,*/*"},
                {"https://a.example/pic", "Accept", "image/webp,*/*"},
                {"https://a.example/media", "Content-Type", "video/mp4"},
                {"https://a.example/live/index.m3u8"},
                {"https://a.example/song.mp3"},
                {"https://a.example/font.woff2"},
                {"https://a.example/lib.js"},
                {"https://a.example/chunk", "Range", "bytes=0-"},
                {"https://a.example/get?file=b.mp4"},
                {"https://a.example/hls/list"},
                {"https://a.example/api/list"},
                {"https://a.example/api/list"},
                {"blob:https://a.example/1"},
        };
        for (String[] r : requests) {
            // Headers decide the group before the extension does. Accept text/html gives Doc,
            // while Content-Type video/mp4 and Range bytes=0- give Video. Failing that, the m3u8
            // extension or a query naming b.mp4 gives Video, and "hls/list" lands in both XHR and
            // FuzzyVideo. The repeated "api/list" is listed once, and the blob: URL appears in
            // none of the checked groups.
            monitor.addPageResource(PAGE, request(r[0], r.length > 1 ? Map.of(r[1], r[2]) : Map.of()));
        }
        // Added through addResource rather than as a page resource, this request is expected only
        // under "Block".
        monitor.addResource(request("https://ads.example/x", Map.of()));

        Map<String, List<RequestInfo>> groups = monitor.groupByType();
        assertEquals(List.of("https://a.example/page"), urls(groups.get("Doc")));
        assertEquals(List.of("https://a.example/style"), urls(groups.get("CSS")));
        assertEquals(List.of("https://a.example/pic"), urls(groups.get("Image")));
        assertEquals(List.of("https://a.example/media", "https://a.example/live/index.m3u8", "https://a.example/chunk",
                "https://a.example/get?file=b.mp4"), urls(groups.get("Video")));
        assertEquals(List.of("https://a.example/song.mp3"), urls(groups.get("Audio")));
        assertEquals(List.of("https://a.example/font.woff2"), urls(groups.get("Font")));
        assertEquals(List.of("https://a.example/lib.js"), urls(groups.get("JS")));
        assertEquals(List.of("https://a.example/hls/list", "https://a.example/api/list"), urls(groups.get("XHR")));
        assertEquals(List.of("https://a.example/hls/list"), urls(groups.get("FuzzyVideo")));
        assertEquals(List.of("https://ads.example/x"), urls(groups.get("Block")));
    }

    /**
     * Takes either RequestInfo objects or extraction JSONObjects; any other element type fails the
     * cast.
     */
    private static List<String> urls(List<?> items) {
        List<String> list = new ArrayList<>();
        for (Object item : items) {
            list.add(item instanceof RequestInfo ? ((RequestInfo) item).url : ((JSONObject) item).getString("url"));
        }
        return list;
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs the work the button click posted, so results are set before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Requests built by this overload carry no user gesture.
     */
    static WebResourceRequest request(String url, Map<String, String> headers) {
        return request(url, headers, false);
    }

    /** A request as the web view reports it; gesture = the user tapped a link. */
    public static WebResourceRequest request(String url, Map<String, String> headers, boolean gesture) {
        // Every fake request is a GET that is never a redirect, and it counts as main-frame
        // exactly when the gesture flag is set.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return gesture; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            // A fresh HashMap is returned on each call, so code under test may change the headers
            // without touching the immutable Map.of the test passed in.
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(headers); }
        };
    }
}
