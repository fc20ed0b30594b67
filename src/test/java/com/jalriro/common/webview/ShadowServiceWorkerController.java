/*
 * A Robolectric shadow makes ServiceWorkerController.getInstance return a single stub controller.
 * The stub's settings accept every setter without storing anything and return fixed defaults, and
 * it ignores any client passed to it.
 */
package com.jalriro.common.webview;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric has no WebView provider for service workers: this one takes the settings and client and keeps nothing.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    /**
     * One instance serves all calls and tests; since it holds no changing state, nothing carries
     * over between tests.
     */
    private static final Controller CONTROLLER = new Controller();

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return CONTROLLER;
    }

    static class Controller extends ServiceWorkerController {
        private final Settings settings = new Settings();

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return settings;
        }

        /**
         * The client is dropped, so no service-worker callbacks ever reach app code.
         */
        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
        }
    }

    static class Settings extends ServiceWorkerWebSettings {
        @Override public void setCacheMode(int mode) { }
        /**
         * Getters return 0 or false whatever was set before.
         */
        @Override public int getCacheMode() { return 0; }
        @Override public void setAllowContentAccess(boolean allow) { }
        @Override public boolean getAllowContentAccess() { return false; }
        @Override public void setAllowFileAccess(boolean allow) { }
        @Override public boolean getAllowFileAccess() { return false; }
        @Override public void setBlockNetworkLoads(boolean flag) { }
        @Override public boolean getBlockNetworkLoads() { return false; }
    }
}
