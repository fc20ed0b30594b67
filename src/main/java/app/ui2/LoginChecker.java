package app.ui2;

import com.alibaba.fastjson2.JSONObject;

import app.activity.ActivityHost;
import app.core.ApiClient;
import storage.SessionHelper;

/**
 * Asks the back-end whether the stored session (sent as "Sid") is still valid.
 */
public class LoginChecker {

    /**
     * A valid session runs onValid; an invalid one logs out, which signs in again. A failed check
     * does nothing.
     */
    public static void check(ActivityHost host, Runnable onValid) {
        ApiClient.request(host, "/player/v1/app/user/check", new JSONObject(), result -> {
            if (result == null) {
                // Null covers no connection and non-2xx replies; the stored session is kept in
                // both cases.
                return;
            }
            // A reply without "valid" reads as false and logs out.
            if (result.getBooleanValue("valid")) {
                onValid.run();
            } else {
                SessionHelper.logout(host);
            }
        });
    }
}
