/*
 * Receives the subtitle account response from the request made in
 * SubtitleDownloader.searchSubtitles. It reads a username and password from that JSON and starts
 * LoginAndSearchTask with them. It also holds the search language, query, host activity and result
 * consumer, which the task reads back.
 */
package subtitle;

import com.alibaba.fastjson2.JSONObject;

import java.util.function.Consumer;

import app.activity.ActivityHost;

import http.RequestCallback;

import app.util.AsyncRunner;

class LoginCallback extends RequestCallback {

    final boolean showProgress;
    final ActivityHost activity;
    final String language;
    final String query;
    /**
     * Receives the found subtitles. The task passes only a non-empty list.
     */
    final Consumer callback;

    LoginCallback(boolean showProgress, ActivityHost activity, String language, String query, Consumer callback) {
        this.showProgress = showProgress;
        this.activity = activity;
        this.language = language;
        this.query = query;
        this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject response, int httpCode) {
        String username = response.getString("username");
        String password = response.getString("password");

        AsyncRunner.AsyncOptions options = new AsyncRunner.AsyncOptions();
        options.showProgress = showProgress;
        options.message = "Searching";
        options.cancelable = true;
        AsyncRunner.execute(activity, options, new LoginAndSearchTask(this, username, password));
    }
}
