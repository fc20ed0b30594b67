package app.activity;

import android.content.Context;
import android.content.Intent;

/**
 * One activity-for-result round trip: the intent to start, how to read its result, and what to do
 * with it. Used with {@link ActivityHost#launchForResult(ActivityResultCallback)}.
 */
public interface ActivityResultCallback<T> {

    /**
     * The context is the launching activity.
     */
    Intent createIntent(Context context);

    /**
     * Called only for RESULT_OK with a result intent.
     */
    T parseResult(int resultCode, Intent result);

    /**
     * result is null whenever success is false or no result intent came back.
     */
    void onActivityResult(boolean success, T result);
}
