package app.core;

import android.app.Activity;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import app.util.AsyncRunner;

/**
 * Client of the app back-end; every request's headers pass through the header provider.
 */
public class ApiClient {

    private static Consumer<Map<String, String>> headerProvider;

    public static void setHeaderProvider(Consumer<Map<String, String>> provider) {
        headerProvider = provider;
    }

    /**
     * Adds the provider's headers (the stored user's "Sid") to headers.
     */
    public static void applyHeaders(Map<String, String> headers) {
        if (headerProvider != null) {
            headerProvider.accept(headers);
        }
    }

    private static String getBaseUrl() {
        return System.getProperty("tplayer.api.url", "https://api.vendor.example");
    }

    /**
     * GETs path when body is null, otherwise POSTs body as JSON. The reply object reaches callback
     * on the UI thread; a failed request (no connection, HTTP error, no JSON object) gives null.
     */
    public static void request(Activity activity, String path, JSONObject body, Consumer<JSONObject> callback) {
        AsyncRunner.execute(activity, new AsyncRunner.AsyncOptions(), new AsyncRunner.AsyncCallback() {
            @Override
            public Object doInBackground(AsyncRunner.QueryContext context) {
                try {
                    return send(path, body);
                } catch (IOException e) {
                    return e;
                }
            }

            @Override
            public void onResult(Object result) {
                callback.accept(result instanceof JSONObject ? (JSONObject) result : null);
            }
        });
    }

    private static JSONObject send(String path, JSONObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(getBaseUrl() + path).openConnection();
        try {
            Map<String, String> headers = new HashMap<>();
            applyHeaders(headers);
            headers.forEach(connection::setRequestProperty);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
                }
            }
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + path);
            }
            try (InputStream in = connection.getInputStream()) {
                return JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }
}
