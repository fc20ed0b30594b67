package app.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
     * Sends the headers (may be null) and writes the body to destPath; onProgress, if given,
     * receives the bytes written so far. A non-2xx answer throws IOException.
     */
    public static void download(String url, Map<String, String> headers, String destPath, LongConsumer onProgress) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (headers != null) {
                headers.forEach(connection::setRequestProperty);
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            File file = new File(destPath);
            FileHelper.prepareFile(file);
            try (InputStream input = connection.getInputStream(); OutputStream output = FileUtils.openOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                int n;
                while ((n = input.read(buffer)) != -1) {
                    output.write(buffer, 0, n);
                    total += n;
                    if (onProgress != null) {
                        onProgress.accept(total);
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
