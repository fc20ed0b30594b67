/*
 * Base class for screens run inside ProxyActivity, which creates the subclass reflectively and
 * calls setActivity before onCreate. The finder, string, intent and context helpers all read
 * through that activity, so they work only after setActivity. Hooks returning boolean default to
 * true, which tells ProxyActivity to also run the framework's own handling. A subclass must keep a
 * public no-argument constructor and must implement onCreate.
 */
package com.jalriro.common.proxy;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.LayoutRes;

import app.widget.PriceItemView;

public abstract class ProxyDelegate {

    protected PriceItemView viewBinder;

    private ProxyActivity activity;

    public View getView(int id) {
        return findViewById(id);
    }

    /**
     * The type argument only fixes the return type; no check against it is made.
     */
    public <E extends View> E getView(int id, Class<E> type) {
        return findViewById(id);
    }

    /**
     * Stores only the class name; ProxyActivity later instantiates it by that name.
     */
    public static Intent createIntent(Context context, Class<? extends ProxyDelegate> cls) {
        Intent intent = new Intent(context, ProxyActivity.class);
        intent.putExtra("proxyClass", cls.getName());
        return intent;
    }

    protected abstract void onCreate(Bundle savedInstanceState);

    protected void onResume() {}

    protected void onPause() {}

    protected void onStart() {}

    protected void onStop() {}

    protected void onDestroy() {}

    public void onConfigurationChanged(Configuration newConfig) {}

    public void onEventAsync(Object event) {}

    /**
     * True lets the host run its normal back handling; return false to consume the press.
     */
    public boolean onBackPressed() {
        return true;
    }

    public <T extends View> T findViewById(int id) {
        return activity.findViewById(id);
    }

    public void finish() {
        activity.finish();
    }

    protected boolean onRestoreInstanceState(Bundle savedInstanceState) {
        return true;
    }

    protected boolean onSaveInstanceState(Bundle outState) {
        return true;
    }

    /**
     * viewBinder is created and bound only here, so it stays null until a layout is set.
     */
    public void setContentView(@LayoutRes int layoutResID) {
        activity.setContentView(layoutResID);

        viewBinder = new PriceItemView(activity);
        viewBinder.bind(this);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return true;
    }

    protected void onRestart() {}

    protected void onNewIntent(Intent intent) {}

    protected void setActivity(ProxyActivity activity) {
        this.activity = activity;
    }

    public ProxyActivity getActivity() {
        return activity;
    }

    public String getString(int id) {
        return activity.getString(id);
    }

    public Intent getIntent() {
        return activity.getIntent();
    }

    public Context getContext() {
        return activity;
    }
}
