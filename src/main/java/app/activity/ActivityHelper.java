package app.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

import com.jalriro.common.activity.NightModeType;
import com.jalriro.common.util.KeyValueUtil;

import app.util.DatabaseLock;

/**
 * Application base: in every process it sets up the key-value store and the database before
 * anything else runs.
 */
public abstract class ActivityHelper extends Application {

    /**
     * Set only after both inits complete; onCreate and onMainActivityCreate both call init, and
     * this flag makes the second call do nothing.
     */
    private boolean initialized;

    public static ActivityHelper of(Context context) {
        // The cast holds only when the manifest's application class extends ActivityHelper; any
        // other application class throws ClassCastException.
        return (ActivityHelper) context.getApplicationContext();
    }

    public abstract Class<? extends Activity> getMainActivityClass();

    @Override
    public void onCreate() {
        super.onCreate();
        init();
    }

    /**
     * Sets up KeyValueUtil and the database once per process; later calls do nothing.
     */
    public void init() {
        if (initialized) {
            return;
        }
        KeyValueUtil.init(this);
        DatabaseLock.initialize(this);
        // If either init throws, the flag stays false and a later call retries both.
        initialized = true;
    }

    public void onMainActivityCreate() {
        init();
    }

    /**
     * Auto follows the system setting; Disable keeps the light theme.
     */
    public void setNightMode(NightModeType type) {
        // Every type other than Auto, null included, maps to MODE_NIGHT_NO.
        AppCompatDelegate.setDefaultNightMode(type == NightModeType.Auto
                ? AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM : AppCompatDelegate.MODE_NIGHT_NO);
    }
}
