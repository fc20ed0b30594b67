/*
 * Hosts a ProxyDelegate subclass whose class name arrives in the "proxyClass" intent extra,
 * creating it by reflection with its no-argument constructor. Every lifecycle callback is
 * forwarded to the delegate, and any callback that finds no delegate finishes the activity
 * instead. For the back, activity-result and state-saving callbacks, the delegate's boolean result
 * decides whether the framework's own handling runs. For the others, the framework method runs
 * first and the delegate follows, except onCreate.
 */
package com.jalriro.common.proxy;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.annotation.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;

import app.activity.ActivityHost;

public class ProxyActivity extends ActivityHost {

    private ProxyDelegate delegate;

    /**
     * Used as a guard by every callback, so a missing delegate finishes the activity rather than
     * forwarding to null.
     */
    private boolean ensureDelegate() {
        if (delegate == null) {
            finish();
            return false;
        }
        return true;
    }

    private void createDelegate() {
        // An existing delegate is just re-attached to this instance.
        if (delegate != null) {
            delegate.setActivity(this);
            return;
        }
        try {
            String className = getIntent().getStringExtra("proxyClass");
            if (StringUtils.isEmpty(className)) {
                finish();
                return;
            }
            // Any reflection or cast failure is rethrown unchecked and ends the activity's
            // creation.
            delegate = (ProxyDelegate) Class.forName(className).newInstance();
            delegate.setActivity(this);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The delegate returns true by default, so super runs unless it claims the result.
        if (ensureDelegate() && delegate.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // A delegate returning false consumes the back press.
        if (ensureDelegate() && delegate.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (ensureDelegate()) {
            delegate.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The delegate is created before super.onCreate so it exists for any callback the
        // framework triggers during creation; an empty class name leaves it null and finishes the
        // activity.
        createDelegate();
        super.onCreate(savedInstanceState);
        if (ensureDelegate()) {
            delegate.onCreate(savedInstanceState);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ensureDelegate()) {
            delegate.onDestroy();
        }
    }

    @Subscribe
    @Override
    public void onEventAsync(Object event) {
        if (ensureDelegate()) {
            delegate.onEventAsync(event);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (ensureDelegate()) {
            delegate.onNewIntent(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (ensureDelegate()) {
            delegate.onPause();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (ensureDelegate()) {
            delegate.onRestart();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (ensureDelegate() && delegate.onRestoreInstanceState(savedInstanceState)) {
            super.onRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ensureDelegate()) {
            delegate.onResume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        // Returning false skips the framework's own state saving.
        if (ensureDelegate() && delegate.onSaveInstanceState(bundle)) {
            super.onSaveInstanceState(bundle);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (ensureDelegate()) {
            delegate.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (ensureDelegate()) {
            delegate.onStop();
        }
    }

}
