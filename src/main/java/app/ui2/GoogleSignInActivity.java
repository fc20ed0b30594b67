/*
 * Runs sign-in in two halves: runOnSignIn starts this activity for a result, and the activity gets
 * a Google account, posts its ID token to the back-end and finishes with the reply as a JSON
 * extra. The caller's callback parses that extra into UserInfo, stores it and runs the follow-up
 * action. No account or a failed request finishes without RESULT_OK, so the caller sees success
 * false and nothing is stored.
 */
package app.ui2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.base.core.dto.UserInfo;

import app.activity.ActivityHost;
import app.activity.ActivityResultCallback;
import app.core.ApiClient;
import app.core.UserStore;
import signin.GoogleSignIn;

/**
 * Signs in with a Google account and exchanges its ID token for a back-end session, which it
 * returns as the "userInfo" JSON extra.
 */
public class GoogleSignInActivity extends ActivityHost {

    /**
     * The session is stored and after runs only when sign-in succeeds.
     */
    public static void runOnSignIn(ActivityHost host, Runnable after) {
        host.launchForResult(new ActivityResultCallback<UserInfo>() {
            @Override
            public Intent createIntent(Context context) {
                return new Intent(context, GoogleSignInActivity.class);
            }

            @Override
            public UserInfo parseResult(int resultCode, Intent result) {
                // launchForResult calls this only on RESULT_OK with data, so the extra read here
                // is the one onSession set.
                return JSON.parseObject(result.getStringExtra("userInfo"), UserInfo.class);
            }

            @Override
            public void onActivityResult(boolean success, UserInfo userInfo) {
                if (success) {
                    UserStore.saveUserInfo(userInfo);
                    after.run();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleSignIn.signIn(this, this::onAccount);
    }

    private void onAccount(GoogleSignIn.SignInAccount account) {
        // Finishing with no setResult gives the caller a cancelled result.
        if (account == null) {
            finish();
            return;
        }
        JSONObject body = new JSONObject();
        body.put("idToken", account.idToken);
        // onSession gets the reply on the UI thread, or null when the request fails.
        ApiClient.request(this, "/player/v1/app/user/signin", body, this::onSession);
    }

    private void onSession(JSONObject session) {
        if (session != null) {
            // The whole reply is returned; the caller maps its fields onto UserInfo.
            setResult(RESULT_OK, new Intent().putExtra("userInfo", session.toJSONString()));
        }
        finish();
    }
}
