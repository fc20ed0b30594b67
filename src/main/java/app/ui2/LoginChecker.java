package app.ui2;

import android.widget.Toast;

import com.alibaba.fastjson2.JSONObject;

import app.activity.ActivityHost;
import app.core.ApiClient;
import app.core.UserStore;

/**
 * Asks the back-end whether the stored session (sent as "Sid") is still valid.
 */
public class LoginChecker {

    /**
     * A valid session runs onValid; an invalid one clears the user and signs in again.
     */
    public static void check(ActivityHost host, Runnable onValid) {
        ApiClient.request(host, "/player/v1/app/user/check", new JSONObject(), result -> {
            if (result == null) {
                Toast.makeText(host, "Session check failed", Toast.LENGTH_SHORT).show();
            } else if (result.getBooleanValue("valid")) {
                onValid.run();
            } else {
                UserStore.saveUserInfo(null);
                GoogleSignInActivity.runOnSignIn(host, onValid);
            }
        });
    }
}
