package app.core;

import android.content.Context;
import android.view.View;

import app.activity.ActivityHost;

/**
 * A plain (not proxied) activity with typed view lookup.
 */
public class PlainActivity extends ActivityHost {

    protected Context context = this;

    public <T extends View> T findView(int id, Class<T> type) {
        // A wrong type throws ClassCastException; a missing id gives null.
        return type.cast(findViewById(id));
    }
}
