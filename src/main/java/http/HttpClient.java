/*
 * Sends a JSON POST on a background worker through AsyncRunner and hands the outcome back through
 * a RequestCallback. post wraps send so that any exception becomes the worker's result; onResult
 * then routes it to onFailure, or unpacks the parsed body and status for onResponse. send adds the
 * session headers to the given map, writes the body as UTF-8 JSON, reads the success or error
 * stream, and disconnects in every case.
 */
package http;

import android.app.Activity;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import app.core.ApiClient;
import app.util.AsyncRunner;

/**
 * JSON requests to the app back-end, run off the UI thread; the back-end's session headers are
 * added to every request.
 */
public class HttpClient {

    /**
     * POSTs body as JSON. timeoutMs 0 means the default of 15 seconds. The reply reaches
     * callback.onResponse on the UI thread, whatever its status; a failure reaches onFailure.
     */
    public void post(Activity host, int timeoutMs, String url, JSONObject body, Map<String, String> headers,
                     RequestOptions options, RequestCallback callback) {
        AsyncRunner.AsyncOptions asyncOptions = new AsyncRunner.AsyncOptions();
        asyncOptions.showProgress = options.showLoading;
        AsyncRunner.execute(host, asyncOptions, new AsyncRunner.AsyncCallback() {
            @Override
            public Object doInBackground(AsyncRunner.QueryContext context) {
                try {
                    // Any value of zero or below, negatives included, falls back to 15000 ms for
                    // both connect and read timeouts.
                    return send(timeoutMs > 0 ? timeoutMs : 15000, url, body, headers);
                } catch (Exception e) {
                    // Exceptions are returned, not thrown, so onResult on the UI thread can tell
                    // failure from a reply.
                    return e;
                }
            }

            @Override
            public void onResult(Object result) {
                if (result instanceof Exception) {
                    callback.onFailure(host, (Exception) result);
                } else {
                    // send returns the parsed body at index 0 and the status code at index 1.
                    Object[] reply = (Object[]) result;
                    callback.onResponse((JSONObject) reply[0], (Integer) reply[1]);
                }
            }
        });
    }

    private static Object[] send(int timeoutMs, String url, JSONObject body, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Session headers are added to the map before it is copied onto the connection; a null
            // map throws here and ends in onFailure.
            ApiClient.applyHeaders(headers);
            headers.forEach(connection::setRequestProperty);
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Set after the caller's headers, so this content type replaces any the caller passed.
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream, so an error reply with a
            // JSON body still reaches onResponse with its code.
            InputStream stream = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            // The error stream is null when the server sent no body, which is reported as a
            // failure.
            if (stream == null) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            String text;
            try (InputStream in = stream) {
                text = IOUtils.toString(in, StandardCharsets.UTF_8);
            }
            // Empty text parses to null and is turned into an IOException, so onResponse never
            // gets a null body.
            JSONObject reply = JSON.parseObject(text);
            if (reply == null) {
                throw new IOException("HTTP " + code + ": no JSON reply");
            }
            return new Object[]{reply, code};
        } finally {
            connection.disconnect();
        }
    }
}
