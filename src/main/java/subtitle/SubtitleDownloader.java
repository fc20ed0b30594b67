/*
 * Provides entry points for finding and fetching subtitles. searchSubtitles posts to the app's
 * subtitle account endpoint; LoginCallback turns the response into a login and search, and the
 * subtitle list reaches the given consumer. downloadSubtitle fetches a zip from a URL into a
 * subtitle folder under the public downloads directory, unpacks it, and passes the first .srt file
 * found to its consumer. A failed login or search, an empty result, a failed download or an
 * archive without .srt ends in a toast, and the consumer is not called.
 */
package subtitle;

import android.os.Environment;
import android.widget.Toast;

import com.alibaba.fastjson2.JSONObject;
import com.github.wtekiela.opensub4j.response.SubtitleInfo;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

import app.activity.ActivityHost;
import app.core.ApiClient;

import http.HttpClient;
import http.RequestOptions;

import app.util.AppInfoUtil;
import app.util.AsyncRunner;
import app.util.DownloadHelper;
import app.util.FileHelper;
import app.util.ZipHelper;

public class SubtitleDownloader {

    public static void downloadSubtitle(ActivityHost host, boolean showProgress, String url, Consumer<File> subtitleReceived) {
        AsyncRunner.AsyncOptions options = new AsyncRunner.AsyncOptions();
        options.showProgress = showProgress;
        options.message = "Downloading";
        AsyncRunner.execute(host, options, new AsyncRunner.AsyncCallback() {
            @Override
            public Object doInBackground(AsyncRunner.QueryContext context) {
                try {
                    File dir = AppInfoUtil.getPublicDirectory(host, Environment.DIRECTORY_DOWNLOADS);
                    File subDir = new File(dir.getAbsolutePath() + "/subtitle");
                    // The folder is emptied first so that a .srt file from an earlier download
                    // cannot be picked up instead of the new one.
                    if (subDir.exists()) {
                        FileHelper.deleteRecursive(subDir);
                    }
                    subDir.mkdirs();
                    File file = new File(subDir.getAbsolutePath() + "/subtitle.zip");
                    DownloadHelper.download(url, null, file.getAbsolutePath(), null);
                    ZipHelper.unzip(file.getAbsolutePath(), subDir.getAbsolutePath());
                    // File.listFiles gives no guaranteed order, so with several .srt files in the
                    // archive any one of them may be returned. Files inside subfolders are not
                    // examined.
                    File[] subFiles = subDir.listFiles();
                    if (subFiles != null) {
                        for (File subFile : subFiles) {
                            if (!subFile.getName().toLowerCase().endsWith(".srt")) {
                                continue;
                            }
                            return subFile;
                        }
                    }
                    // null means the archive held no .srt file. onResult reports this case
                    // separately from an exception.
                    return null;
                } catch (Exception ex) {
                    return ex;
                }
            }

            @Override
            public void onResult(Object result) {
                if (result == null) {
                    Toast.makeText(host, "download failed: no srt subtitle found", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (result instanceof Exception) {
                    Toast.makeText(host, "download failed: " + ((Exception)result).getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
                File subtitleFile = (File) result;
                subtitleReceived.accept(subtitleFile);
            }
        });
    }

    public static void searchSubtitles(ActivityHost host, boolean showProgress, String query, String language, Consumer<List<SubtitleInfo>> results) {
        RequestOptions options = new RequestOptions();
        options.showLoading = showProgress;

        HttpClient client = new HttpClient();
        // The request body is an empty JSON object. The search parameters stay in the
        // LoginCallback and are used only once the account response arrives.
        client.post(host, 0, ApiClient.getBaseUrl() + "/player/v1/app/subtitle/account", new JSONObject(), new HashMap<>(), options,
                new LoginCallback(showProgress, host, language, query, results));
    }
}
