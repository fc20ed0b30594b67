package app.core;

import android.app.Activity;
import android.content.Context;

import com.alibaba.fastjson2.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import http.HttpClient;
import http.RequestCallback;
import http.RequestOptions;

/**
 * Client of the app back-end; every request's headers pass through the header provider.
 */
public class ApiClient {

    /**
     * Must be set before applyHeaders runs; until then applyHeaders throws NullPointerException.
     */
    private static Consumer<Map<String, String>> headerProvider;

    public static void setHeaderProvider(Consumer<Map<String, String>> provider) {
        headerProvider = provider;
    }

    /**
     * Adds the provider's headers (the stored user's "Sid") to headers.
     */
    public static void applyHeaders(Map<String, String> headers) {
        // Mutates the caller's map in place.
        headerProvider.accept(headers);
    }

    public static String getBaseUrl() {
        // The system property "tplayer.api.url" overrides the default. path is appended with no
        // separator, e.g. base + "/player/v1/app/config".
        return System.getProperty("tplayer.api.url", "https://api.vendor.example");
    }

    /**
     * POSTs body as JSON. The reply object reaches callback on the UI thread; a failed request (no
     * connection, HTTP error, no JSON object) gives null.
     */
    public static void request(Activity activity, String path, JSONObject body, Consumer<JSONObject> callback) {
        new HttpClient().post(activity, 0, getBaseUrl() + path, body, new HashMap<>(), new RequestOptions(), new RequestCallback() {
            @Override
            public void onResponse(JSONObject response, int httpCode) {
                // Only 2xx codes pass the reply on (204 / 100 = 2). A 4xx or 5xx gives null even
                // when it carries a JSON body.
                callback.accept(httpCode / 100 == 2 ? response : null);
            }

            @Override
            public void onFailure(Context context, Exception error) {
                callback.accept(null);
            }
        });
    }
}
