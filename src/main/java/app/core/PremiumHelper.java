package app.core;

import android.app.Activity;

import com.alibaba.fastjson2.JSONObject;

import java.util.function.Consumer;

import app.ui2.PurchaseActivity;
import billing.PlayBilling;

/**
 * Premium status comes only from the billing service's purchase of PRODUCT_ID.
 */
public class PremiumHelper {

    /**
     * Both the purchase and the purchased check use this id, so they always name the same product.
     */
    public static final String PRODUCT_ID = "tplayer_premium";

    public static boolean isPremium() {
        return PlayBilling.isPurchased(PRODUCT_ID);
    }

    /**
     * Runs action for a premium user; anyone else is offered the purchase screen instead.
     */
    public static void requirePremium(Activity activity, Runnable action) {
        if (isPremium()) {
            action.run();
        } else {
            // action is not run after a purchase completes; the caller has to ask again.
            PurchaseActivity.launch(activity);
        }
    }

    /**
     * The config reaches callback on the UI thread; a failed fetch calls nothing.
     */
    public static void fetchAppConfig(Activity activity, Consumer<JSONObject> callback) {
        // Null from ApiClient (failure or non-2xx) is dropped, so callback never receives null.
        ApiClient.request(activity, "/player/v1/app/config", new JSONObject(), config -> {
            if (config != null) {
                callback.accept(config);
            }
        });
    }
}
