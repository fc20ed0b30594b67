// Stand-in for Google Play Billing (no Play store here): it owns nothing and every purchase fails, so users stay unpaid; only a test's own call records a purchase.
package billing;

import android.app.Activity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

public final class PlayBilling {

    private static final Set<String> owned = ConcurrentHashMap.newKeySet();

    /**
     * Answers from the local purchase cache, so it may be asked synchronously at process start.
     */
    public static boolean isPurchased(String productId) {
        return owned.contains(productId);
    }

    /**
     * The purchase flow answers on the UI thread with (bought, message). With no store to pay
     * through, a product not yet owned is never bought.
     */
    public static void purchase(Activity activity, String productId, String accountName, BiConsumer<Boolean, String> result) {
        boolean bought = isPurchased(productId);
        activity.runOnUiThread(() -> result.accept(bought, "Google Play billing is not available on this device"));
    }

    /**
     * For tests only: records (or removes) a purchase of productId.
     */
    public static void setPurchasedForTest(String productId, boolean purchased) {
        if (purchased) {
            owned.add(productId);
        } else {
            owned.remove(productId);
        }
    }
}
