package app.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a callback's background part on a worker thread and hands its result to the UI thread,
 * with an optional progress dialog.
 */
public final class AsyncRunner {
    /**
     * A cached pool reuses idle threads and has no cap on concurrent runs.
     */
    static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private AsyncRunner() {
    }

    /**
     * A throw in the background part becomes the result. The result is dropped when the activity
     * is finishing or the user cancelled the dialog.
     */
    public static void execute(Activity activity, AsyncOptions options, AsyncCallback callback) {
        ProgressDialog dialog = null;
        // A one-element array lets the cancel listener lambda set the flag.
        boolean[] cancelled = {false};
        // A message alone also brings up the dialog.
        if (options.showProgress || options.message != null) {
            dialog = new ProgressDialog(activity);
            dialog.setMessage(options.message);
            dialog.setCancelable(options.cancelable);
            // Only Back can cancel, and only when options.cancelable is set.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnCancelListener(d -> cancelled[0] = true);
            dialog.show();
        }
        final ProgressDialog progress = dialog;
        QueryContext context = new QueryContext();
        EXECUTOR.execute(() -> {
            Object result;
            try {
                result = callback.doInBackground(context);
            } catch (Throwable e) {
                e.printStackTrace();
                // The Throwable itself becomes the result, so onResult has to check for it.
                result = e;
            }
            final Object value = result;
            MAIN.post(() -> {
                // A destroyed activity has already taken its windows down.
                if (activity.isDestroyed()) {
                    return;
                }
                // The dialog is dismissed before the checks below, so it goes away even when the
                // result is dropped.
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                // Cancelling does not stop the background work; only its result is dropped.
                if (cancelled[0] || activity.isFinishing()) {
                    return;
                }
                callback.onResult(value);
            });
        });
    }

    /**
     * Runs the action on the main thread after delayMs, unless the activity has finished by then.
     */
    public static void runDelayed(Activity activity, long delayMs, Runnable action) {
        // The posted action holds the activity until delayMs has passed.
        MAIN.postDelayed(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                action.run();
            }
        }, delayMs);
    }

    public static class AsyncOptions {
        public boolean showProgress;
        public String message;
        public boolean cancelable;
        public boolean refresh;
    }

    /**
     * Handed to the background part of each run.
     */
    public static class QueryContext {
    }

    public abstract static class AsyncCallback {
        public abstract Object doInBackground(QueryContext context);

        public abstract void onResult(Object result);
    }
}
