/*
 * Logs in to OpenSubtitles with credentials fetched by LoginCallback and searches for subtitles,
 * then reports the outcome. doInBackground returns either the found list or the caught exception,
 * and onResult tells them apart by type. An exception or an empty list produces a toast; otherwise
 * the list goes to the consumer held by LoginCallback.
 */
package subtitle;

import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson2.JSONWriter;
import com.github.wtekiela.opensub4j.api.OpenSubtitlesClient;
import com.github.wtekiela.opensub4j.impl.OpenSubtitlesClientImpl;
import com.github.wtekiela.opensub4j.response.SubtitleInfo;

import java.net.URL;
import java.util.List;

import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import app.util.AsyncRunner;

/**
 * Logs in over XML-RPC with the given credentials, then searches by language and query on a background
 * thread.
 */
class LoginAndSearchTask extends AsyncRunner.AsyncCallback {

    final LoginCallback loginCallback;
    final String username;
    final String password;

    LoginAndSearchTask(LoginCallback loginCallback, String username, String password) {
        this.loginCallback = loginCallback;
        this.username = username;
        this.password = password;
    }

    @Override
    public Object doInBackground(AsyncRunner.QueryContext context) {
        try {
            final String USER_AGENT = "TemporaryUserAgent";
            final String LOCALE = "en";
            // The tplayer.opensubtitles.url system property overrides the server URL; without it,
            // the built-in endpoint is used.
            URL serverUrl = new URL(System.getProperty("tplayer.opensubtitles.url", "https://api.opensubtitles.org:443/xml-rpc"));
            XmlRpcClientConfigImpl xmlRpcClientConfig = new XmlRpcClientConfigImpl();
            xmlRpcClientConfig.setServerURL(serverUrl);
            // Both the connection wait and the reply wait are capped at 15 seconds, so a stalled
            // server ends in an exception that is returned like any other failure.
            xmlRpcClientConfig.setConnectionTimeout(15_000);
            xmlRpcClientConfig.setReplyTimeout(15_000);
            OpenSubtitlesClient client = new OpenSubtitlesClientImpl(xmlRpcClientConfig);
            client.login(username, password, LOCALE, USER_AGENT);
            // The language and query come from the LoginCallback that started this task.
            List<SubtitleInfo> subtitles = client.searchSubtitles(loginCallback.language, loginCallback.query, null, null);
            Log.d("字幕", "字幕" + com.alibaba.fastjson2.JSON.toJSONString(subtitles, JSONWriter.Feature.PrettyFormat));
            return subtitles;
        } catch (Exception ex) {
            ex.printStackTrace();
            // Returning the exception instead of throwing it lets onResult show its message to the
            // user.
            return ex;
        }
    }

    @Override
    public void onResult(Object result) {
        if (result instanceof Exception) {
            Toast.makeText(loginCallback.activity, "search failed: " + ((Exception)result).getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        List<SubtitleInfo> subtitles = (List<SubtitleInfo>) result;
        if (subtitles.isEmpty()) {
            Toast.makeText(loginCallback.activity, "no subtitles found", Toast.LENGTH_SHORT).show();
            return;
        }
        loginCallback.callback.accept(subtitles);
    }
}
