/*
 * Fetches remote app config into GlobalConfig and installs an API header provider that adds the
 * current user's session id. It also routes sign-in through LoginChecker or a fresh Google
 * sign-in.
 */
package storage;

import android.app.Activity;
import android.content.Context;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.base.core.dto.UserInfo;
import com.jalriro.common.activity.NightModeType;
import com.jalriro.tplayer.PlayerApplication;

import java.util.Map;

import app.core.ApiClient;
import app.core.PremiumHelper;
import app.core.UserStore;
import app.ui2.GoogleSignInActivity;
import app.ui2.LoginChecker;
import app.util.NotificationChannelUtils;

import app.activity.ActivityHelper;
import app.activity.ActivityHost;

public class SessionHelper {

    public static void loadAppConfig(Activity activity) {
        PremiumHelper.fetchAppConfig(activity, SessionHelper::saveConfig);
    }

    private static void saveConfig(JSONObject config) {
        // The whole config object is stored as one JSON string.
        GlobalConfig.save(config.toJSONString());
    }

    /**
     * The header provider is set on every call; night mode and notification channel clean-up run
     * only when mainProcess is true.
     */
    public static void applySettings(ActivityHelper activityHelper, boolean mainProcess) {
        Context context = activityHelper.getApplicationContext();
        ApiClient.setHeaderProvider(SessionHelper::putSessionId);

        if (mainProcess) {
            if (PlayerApplication.isTplayerPackage(context)) {
                // Premium users get NightModeType.Auto and others get Disable; packages other than
                // tplayer are left unchanged.
                activityHelper.setNightMode(PremiumHelper.isPremium() ? NightModeType.Auto : NightModeType.Disable);
            }

            NotificationChannelUtils.deleteChannelsExcept(context, new String[]{"DownloadContent", "DownloadComplete"});
        }
    }

    public static void ensureLogin(ActivityHost activityHost) {
        // With no stored user this goes straight to logout, which clears the user and starts
        // Google sign-in; otherwise LoginChecker checks the existing session.
        if (UserStore.getUserInfo() == null) {
            logout(activityHost);
        } else {
            LoginChecker.check(activityHost, SessionHelper::onLoggedIn);
        }
    }

    public static void logout(ActivityHost activityHost) {
        UserStore.saveUserInfo(null);
        GoogleSignInActivity.runOnSignIn(activityHost, SessionHelper::onLoggedOut);
    }

    private static void putSessionId(Map<String, String> headers) {
        // The user is read on every call, so the Sid header follows the current login and is left
        // out when no one is signed in.
        UserInfo userInfo = UserStore.getUserInfo();

        if (userInfo != null) {
            headers.put("Sid", userInfo.sid);
        }
    }

    private static void onLoggedIn() {
    }

    private static void onLoggedOut() {
    }
}
