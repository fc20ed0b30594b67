package http;

import android.content.Context;
import android.widget.Toast;

import com.alibaba.fastjson2.JSONObject;

/**
 * Receives an HttpClient reply on the UI thread.
 */
public abstract class RequestCallback {

    /**
     * The reply body as a JSON object with the HTTP status code.
     */
    public abstract void onResponse(JSONObject response, int httpCode);

    /**
     * No reply or no JSON object in it; shows the error as a toast.
     */
    public void onFailure(Context context, Exception error) {
        // context is the activity given to post; override to handle failures another way.
        Toast.makeText(context, "request failed: " + error.getMessage(), Toast.LENGTH_SHORT).show();
    }
}
