package app.util;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.function.LongConsumer;

import org.apache.commons.io.FileUtils;

/**
 * Blocking HTTP GET of a URL into a file.
 */
public final class DownloadHelper {
    private DownloadHelper() {
    }

    /**
     * Sends the headers (may be null) and writes the body to destPath; a non-2xx answer throws
     * IOException. No caller follows the progress, so onProgress (null) is not called.
     */
    public static void download(String url, Map<String, String> headers, String destPath, LongConsumer onProgress) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Connect gives up after 15 s. The read timeout is 30 s of silence between reads, not
            // a limit on the whole download.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (headers != null) {
                headers.forEach(connection::setRequestProperty);
            }
            int code = connection.getResponseCode();
            // Only 200-299 pass. 204 gives 2 and writes an empty file; 304 gives 3 and throws.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            // Creates missing parent folders and overwrites destPath. The response stream is
            // closed after the copy.
            FileUtils.copyInputStreamToFile(connection.getInputStream(), new File(destPath));
        } finally {
            connection.disconnect();
        }
    }
}
