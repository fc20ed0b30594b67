/*
 * Tests the lyrics download flow. LyricsSite serves files from a temporary folder, and its URL is
 * published in the tplayer.lyrics.url property. In the first test, an empty lyrics view in the
 * player lets a premium user pick a folder through the document-tree picker, which is backed by
 * FolderDocumentsProvider. The player then opens the download screen, whose web view search page
 * and download listener save the file into that folder and report back. The second test drives the
 * download screen on its own: the progress bar, host blocking in navigation and requests, and
 * which downloads are handled.
 */
package app.media;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.jalriro.common.webview.CommonWebViewTest.request;
import static com.jalriro.lrcview.LyricsTest.tap;
import static org.robolectric.Shadows.shadowOf;

import static app.ui.MusicKit.idleUntil;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.proxy.ProxyActivity;
import com.jalriro.common.proxy.ProxyDelegate;
import com.jalriro.common.webview.CommonWebView;
import com.jalriro.common.webview.ShadowServiceWorkerController;
import com.jalriro.lrcview.LrcView;
import com.jalriro.tplayer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import app.core.PremiumHelper;
import billing.PlayBilling;
import docs.FolderDocumentsProvider;
import lyrics.LyricsSite;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class LyricsDownloadTest {
    /**
     * Two timed lines; the saved file must match this text exactly.
     */
    private static final String LRC = "[00:01.00]Good morning\n[00:05.00]Sun is up\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private String site;

    @Before
    public void setUp() throws Exception {
        File siteFolder = tmp.newFolder("site");
        // The file is named after the song's displayName plus ".lrc", which is the name the search
        // page links to.
        Files.write(new File(siteFolder, "morning.mp3.lrc").toPath(), LRC.getBytes(UTF_8));
        site = LyricsSite.start(siteFolder);
        // Read by the app as the lyrics site base URL; cleared again in tearDown.
        System.setProperty("tplayer.lyrics.url", site);
    }

    @After
    public void tearDown() {
        LyricsSite.stop();
        System.clearProperty("tplayer.lyrics.url");
        // The first test marks the product paid, so the flag is reset here.
        PlayBilling.setPurchasedForTest(PremiumHelper.PRODUCT_ID, false);
    }

    @Test
    public void emptyLyricsViewDownloadsLyricsForPremiumUserOnly() throws Exception {
        JSONObject song = new JSONObject();
        song.put("displayName", "morning.mp3");
        song.put("title", "Morning");
        song.put("artist", "Tester");
        song.put("musicUri", "content://media/external/audio/media/1");
        Intent intent = ProxyDelegate.createIntent(app, MusicPlayerActivity.class);
        // The song is passed to the player as JSON text in the playListItem extra.
        intent.putExtra("playListItem", song.toJSONString());
        ProxyActivity player = Robolectric.buildActivity(ProxyActivity.class, intent).setup().get();
        LrcView lyricsView = player.findViewById(R.id.lrcView);

        // While unpaid, a tap on the empty view only shows a toast; no dialog opens.
        tap(lyricsView, 10, 10);
        assertEquals("only premium user allow lyrics", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        PlayBilling.setPurchasedForTest(PremiumHelper.PRODUCT_ID, true);
        tap(lyricsView, 10, 10);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the confirm button, which starts the folder picker.
        idle();
        Intent pick = shadowOf(player).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        File lyricsFolder = tmp.newFolder("lyrics");
        // Serves the folder as a document tree and returns its tree URI, which is handed back as
        // the picker result.
        Uri tree = FolderDocumentsProvider.start(lyricsFolder);
        shadowOf(player).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        idle();

        // Once a folder has been chosen, the player starts the download screen for a result.
        Intent download = shadowOf(player).getNextStartedActivityForResult().intent;
        ProxyActivity screen = Robolectric.buildActivity(ProxyActivity.class, download).setup().get();
        CommonWebView webView = screen.findViewById(R.id.webview);
        String searchPage = shadowOf(webView).getLastLoadedUrl();
        // The search URL is the site URL followed by "?search=" and the displayName.
        assertEquals(site + "?search=morning.mp3", searchPage);
        // The page is read directly over HTTP to check that it links to the lyrics file.
        String html = new String(new URL(searchPage).openStream().readAllBytes(), UTF_8);
        String link = site + "lrc/morning.mp3.lrc";
        assertTrue(html.contains("href=\"" + link + "\""));

        // The web view follows the tapped link and hands the answer over as a download.
        HttpURLConnection answer = (HttpURLConnection) new URL(link).openConnection();
        // Headers and length from a real connection are passed to the listener, as the web view
        // would pass them.
        shadowOf(webView).getDownloadListener().onDownloadStart(link, "LyricsTestAgent",
                answer.getHeaderField("Content-Disposition"), answer.getContentType(), answer.getContentLengthLong());
        // The download completes off the main thread, and the screen finishes once the file is
        // saved.
        idleUntil(screen::isFinishing);
        assertEquals("download success", ShadowToast.getTextOfLatestToast());
        // The site records the request headers, showing that the download reused the listener's
        // user agent and sent the site as referer.
        assertEquals("LyricsTestAgent", LyricsSite.lastUserAgent);
        assertEquals(site, LyricsSite.lastReferer);
        assertEquals(LRC, new String(Files.readAllBytes(new File(lyricsFolder, "morning.mp3.lrc").toPath()), UTF_8));

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Passing the screen's result back lets the player load the saved lyrics.
        shadowOf(player).receiveResult(download, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        idle();
        assertTrue(lyricsView.hasLyrics());
    }

    @Test
    public void lyricsPageShowsProgressAndBlocksListedHostsAnywhereInTheUrl() throws Exception {
        // The keyword extra is the search term used to build the search page URL.
        Intent intent = ProxyDelegate.createIntent(app, LyricsDownloadActivity.class).putExtra("keyword", "morning.mp3");
        ProxyActivity screen = Robolectric.buildActivity(ProxyActivity.class, intent).setup().get();
        CommonWebView webView = screen.findViewById(R.id.webview);
        ProgressBar progress = screen.findViewById(R.id.progressBar);
        // A value below 100 shows the bar with that progress; 100 hides it.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());

        String searchPage = shadowOf(webView).getLastLoadedUrl();
        webView.loadUrl("https://pagead2.googlesyndication.com/page");
        // A blocked host is refused, so the last loaded URL remains the search page.
        assertEquals(searchPage, shadowOf(webView).getLastLoadedUrl());
        assertEquals("page blocked by adblocker", ShadowToast.getTextOfLatestToast());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A blocked host that appears only in the query string still gets an empty response (0
        // bytes available); a null result lets the web view fetch the resource normally.
        assertEquals(0, client.shouldInterceptRequest(webView, request("https://cdn.example/t?ref=adservice.google.com", Map.of(), false)).getData().available());
        assertNull(client.shouldInterceptRequest(webView, request("https://cdn.example/lyrics.css", Map.of(), false)));
        // True cancels navigation to a blocked host; false lets the lyrics link open.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://x.g.doubleclick.net/click", Map.of(), true)));
        assertFalse(client.shouldOverrideUrlLoading(webView, request(site + "lrc/morning.mp3.lrc", Map.of(), true)));

        // Only an http(s) download is taken over, also one of unknown length.
        shadowOf(webView).getDownloadListener().onDownloadStart("data:text/plain,x", "ua", null, "text/plain", 1);
        assertNull(ShadowDialog.getLatestDialog());
        // A length of −1 means the size is unknown.
        shadowOf(webView).getDownloadListener().onDownloadStart(site + "lrc/morning.mp3.lrc", "ua", null, "application/octet-stream", -1);
        // it is fetched; with no lyrics folder chosen here it can't be saved
        idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("save file error"));
    }

    private static void idle() {
        // Runs only tasks already queued on the main looper; unlike idleUntil, it does not wait
        // for background work.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
