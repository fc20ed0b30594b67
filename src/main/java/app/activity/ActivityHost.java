package app.activity;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts.StartIntentSenderForResult;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.function.Consumer;

/**
 * Base activity: receives EventBus posts through onEventAsync while it exists, and runs result and
 * permission requests with callbacks instead of request codes.
 */
public class ActivityHost extends AppCompatActivity {

    private final SparseArray<ActivityResultCallback<?>> resultCallbacks = new SparseArray<>();

    private final SparseArray<Consumer<Boolean>> permissionCallbacks = new SparseArray<>();

    private int lastRequestCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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

    // Request codes stay within 1..0xFFFF, the range the framework accepts.
    private int nextRequestCode() {
        lastRequestCode = lastRequestCode % 0xFFFF + 1;
        return lastRequestCode;
    }

    /**
     * Starts callback.createIntent(this) and reports the result to the callback; an intent built by
     * StartIntentSenderForResult starts its IntentSender.
     */
    public <T> void launchForResult(ActivityResultCallback<T> callback) {
        int requestCode = nextRequestCode();
        resultCallbacks.put(requestCode, callback);
        Intent intent = callback.createIntent(this);
        if (StartIntentSenderForResult.ACTION_INTENT_SENDER_REQUEST.equals(intent.getAction())) {
            IntentSenderRequest request = intent.getParcelableExtra(StartIntentSenderForResult.EXTRA_INTENT_SENDER_REQUEST);
            try {
                startIntentSenderForResult(request.getIntentSender(), requestCode, request.getFillInIntent(),
                        request.getFlagsMask(), request.getFlagsValues(), 0);
            } catch (IntentSender.SendIntentException e) {
                resultCallbacks.remove(requestCode);
                callback.onActivityResult(false, null);
            }
        } else {
            startActivityForResult(intent, requestCode);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityResultCallback<Object> callback = (ActivityResultCallback<Object>) resultCallbacks.get(requestCode);
        if (callback == null) {
            return;
        }
        resultCallbacks.remove(requestCode);
        boolean success = resultCode == RESULT_OK;
        callback.onActivityResult(success, success && data != null ? callback.parseResult(resultCode, data) : null);
    }

    /**
     * Asks for the permissions; the callback gets true only when every one of them is granted.
     */
    public void requestPermissions(String[] permissions, Consumer<Boolean> callback) {
        int requestCode = nextRequestCode();
        permissionCallbacks.put(requestCode, callback);
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Consumer<Boolean> callback = permissionCallbacks.get(requestCode);
        if (callback == null) {
            return;
        }
        permissionCallbacks.remove(requestCode);
        boolean granted = grantResults.length == permissions.length;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        callback.accept(granted);
    }
}
