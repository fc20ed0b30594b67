/*
 * Lets the user search a lyrics web page and saves a downloaded file into the lyrics directory.
 * onCreate loads the site's search page for the keyword passed in by launchForResult, blocks ad
 * requests and tracks load progress. When the page starts a download, a background task fetches it
 * to a temporary file, sending the web view's user agent and the site as referer. The task returns
 * either the text or the IOException. onResult writes the text to a new "<keyword>.lrc" document,
 * sets RESULT_OK and finishes, which lets the caller's success callback run.
 */
package app.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.jalriro.common.proxy.ProxyDelegate;
import com.jalriro.common.webview.CommonWebView;
import com.jalriro.common.webview.WebViewCallback;
import com.jalriro.common.webview.WebViewConfig;
import com.jalriro.tplayer.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import app.activity.ActivityHost;
import app.activity.ActivityResultCallback;

import storage.LyricsLocation;

import app.util.FileHelper;
import app.util.FormatUtils;
import app.util.AsyncRunner;
import app.util.DownloadHelper;
import app.core.BaseActivity;

public final class LyricsDownloadActivity extends BaseActivity {
    private String keyword;
    private CommonWebView webView;
    private ProgressBar progressBar;

    // requests whose url contains one of these hosts are blocked in the page
    private String[] adHosts = {".googlesyndication.com", ".g.doubleclick.net", "adservice.google.com", ".googletagservices.com", ".googleadsserving.", ".bannerspace.net"};

    /**
     * No data is read back from the result; successCallback runs only when the host reports
     * success, for example after a lyric file has been saved.
     */
    public static void launchForResult(ActivityHost activity, String keyword, Runnable successCallback) {
        activity.launchForResult(new ActivityResultCallback<Void>() {
            @Override
            public Void parseResult(int resultCode, Intent data) {
                return null;
            }

            @Override
            public Intent createIntent(Context context) {
                Intent intent = ProxyDelegate.createIntent(context, LyricsDownloadActivity.class);
                intent.putExtra("keyword", keyword);
                return intent;
            }

            @Override
            public void onActivityResult(boolean success, Void value) {
                if (success) {
                    successCallback.run();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lyrics_download);

        keyword = getIntent().getStringExtra("keyword");
        webView = getView(R.id.webview, CommonWebView.class);
        progressBar = getView(R.id.progressBar, ProgressBar.class);
        // Can be overridden with the system property tplayer.lyrics.url; the same value serves as
        // the search base and as the Referer sent with downloads.
        String siteUrl = System.getProperty("tplayer.lyrics.url", "https://www.musicenc.com/");
        webView.init(new WebViewConfig(), new WebViewCallback(webView) {
            @Override
            public boolean shouldBlockUrl(String url) {
                for (String host : adHosts) {
                    if (url.contains(host)) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onBack() {
            }

            @Override
            public void onClose() {
            }

            @Override
            public void onPageFinished(String url) {
                progressBar.setVisibility(View.GONE);
            }

            // The bar is shown on each progress update and hidden again at 100, so it appears only
            // while a page is loading.
            @Override
            public void onProgressChanged(int newProgress) {
                progressBar.setProgress(newProgress);
                progressBar.setVisibility(View.VISIBLE);
                if (newProgress >= 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, long contentLength) {
                AsyncRunner.AsyncOptions options = new AsyncRunner.AsyncOptions();
                // The user may cancel the download dialog.
                options.cancelable = true;
                options.message = "downloading";
                AsyncRunner.execute(getActivity(), options, new AsyncRunner.AsyncCallback() {
                    @Override
                    public Object doInBackground(AsyncRunner.QueryContext context) {
                        // The same temp name is reused for every download, so the file is deleted
                        // first to avoid reading text left over from an earlier download.
                        File output = getActivity().getFileStreamPath("tmp.lrc");
                        FileHelper.delete(output);
                        try {
                            Map<String, String> headers = new HashMap<>();
                            headers.put("User-Agent", userAgent);
                            // The download request carries the user agent reported by the web view
                            // and the site URL as referer.
                            headers.put("Referer", siteUrl);
                            DownloadHelper.download(url, headers, output.toString(), null);
                            // The file is decoded as UTF-8, whatever charset the server declared.
                            return FileUtils.readFileToString(output, "utf-8");
                        } catch (IOException e) {
                            // The exception is returned as the result instead of thrown, so
                            // onResult has to tell it apart from the downloaded text.
                            return e;
                        }
                    }

                    @Override
                    public void onResult(Object result) {
                        if (result instanceof Exception) {
                            Exception err = (Exception) result;
                            Toast.makeText(getActivity(), "download failed: " + err.getMessage(), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        try {
                            // Each save creates a new document named after the keyword; any
                            // failure here, including a failed write, is shown in a toast and the
                            // activity stays open.
                            DocumentFile documentFile = LyricsLocation.getLyricsDirectory(getActivity()).createFile("application/octet-stream", keyword + ".lrc");
                            FileHelper.writeString(getActivity(), result.toString(), documentFile.getUri());
                            Toast.makeText(getActivity(), "download success", Toast.LENGTH_SHORT).show();
                            Intent data = new Intent();
                            // The result is set before finish so the caller receives RESULT_OK
                            // instead of the default cancelled result.
                            getActivity().setResult(Activity.RESULT_OK, data);
                            finish();
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), "save file error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        webView.getSettings().setSupportMultipleWindows(false);
        webView.loadUrl(siteUrl + "?search=" + FormatUtils.urlEncode(keyword));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The web view is destroyed and the field is cleared so nothing uses it after this point.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }
}
