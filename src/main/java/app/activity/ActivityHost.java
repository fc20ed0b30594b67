package app.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions;
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;
import androidx.appcompat.app.AppCompatActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Base activity: receives EventBus posts through onEventAsync while it exists, and runs result and
 * permission requests with callbacks instead of request codes.
 */
public class ActivityHost extends AppCompatActivity {

    /**
     * Makes each registry key unique within this activity: the first launch uses "request1", the
     * next "request2".
     */
    private int lastKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EventBus refuses to register a class with no @Subscribe method, so onEventAsync must
        // stay. It is paired with unregister in onDestroy so the bus drops this activity before it
        // is destroyed.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Every object posted on the default EventBus arrives here, on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventAsync(Object event) {
    }

    /**
     * Launches through the activity result registry under a key of its own, dropped after the result.
     */
    private <I, O> void launch(ActivityResultContract<I, O> contract, I input, Consumer<O> callback) {
        // The list lets the result lambda reach the launcher it belongs to, which does not exist
        // yet when the lambda is built.
        List<ActivityResultLauncher<I>> launcher = new ArrayList<>();
        // Registering without a LifecycleOwner ties the callback to no lifecycle, so it stays
        // registered until the unregister below.
        launcher.add(getActivityResultRegistry().register("request" + ++lastKey, contract, result -> {
            // Unregistering before the callback frees the key even if the callback throws.
            launcher.get(0).unregister();
            callback.accept(result);
        }));
        launcher.get(0).launch(input);
    }

    /**
     * Starts callback.createIntent(this) and reports the result to the callback; an intent built by
     * StartIntentSenderForResult starts its IntentSender.
     */
    public <T> void launchForResult(ActivityResultCallback<T> callback) {
        launch(new StartActivityForResult(), callback.createIntent(this), result -> {
            // Only RESULT_OK counts as success. With no result intent the callback gets (true,
            // null) and parseResult is skipped.
            boolean success = result.getResultCode() == RESULT_OK;
            Intent data = result.getData();
            callback.onActivityResult(success, success && data != null ? callback.parseResult(RESULT_OK, data) : null);
        });
    }

    /**
     * Asks for the permissions; the callback gets true only when every one of them is granted.
     */
    public void requestPermissions(String[] permissions, Consumer<Boolean> callback) {
        // An empty map, as for a cancelled request or no permissions, reports false.
        launch(new RequestMultiplePermissions(), permissions, granted -> callback.accept(!granted.isEmpty() && !granted.containsValue(false)));
    }
}
