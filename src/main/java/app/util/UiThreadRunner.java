package app.util;

import android.app.Activity;

/**
 * Runs an action on the activity's UI thread, unless the activity is finishing or gone.
 */
public final class UiThreadRunner {
    private UiThreadRunner() {
    }

    public static void run(Activity activity, Runnable action) {
        activity.runOnUiThread(() -> {
            // Checked when the action runs, since the activity may finish after posting. A
            // finishing activity drops the action.
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                action.run();
            }
        });
    }
}
