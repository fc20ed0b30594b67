package app.util;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

/**
 * Reads a URL's response headers with a HEAD request off the calling thread.
 */
public final class HeaderUtils {
    private HeaderUtils() {
    }

    /**
     * Sends the request headers; the callback gets the response headers (names matched in any
     * case, first value of each) on a worker thread. A failed request is logged and gives no
     * callback.
     */
    public static void readHeaders(String url, Map<String, String> requestHeaders, Consumer<Map<String, String>> callback) {
        AsyncRunner.EXECUTOR.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try {
                    connection.setRequestMethod("HEAD");
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    if (requestHeaders != null) {
                        requestHeaders.forEach(connection::setRequestProperty);
                    }
                    // This sends the request, and header fields are read only after it. Any
                    // status, 404 included, still yields headers.
                    connection.getResponseCode();
                    // Case-insensitive keys, so get("content-type") finds "Content-Type".
                    Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                    for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                        // The null key holds the status line. Names with no value are skipped.
                        if (entry.getKey() != null && !entry.getValue().isEmpty()) {
                            headers.put(entry.getKey(), entry.getValue().get(0));
                        }
                    }
                    // Runs inside the try, so an exception from the callback is logged like a
                    // failed request.
                    callback.accept(headers);
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
