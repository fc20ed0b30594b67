package app.core;

import android.os.Bundle;

import com.jalriro.common.proxy.ProxyDelegate;

/**
 * Base of the screens hosted by ProxyActivity; subclasses set their layout in onCreate.
 */
public abstract class BaseActivity extends ProxyDelegate {

    /**
     * Does nothing, so a subclass's super.onCreate call has no effect here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    }
}
