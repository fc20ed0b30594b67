/*
 * Help screen that only displays the lyric_help layout; launch starts it with an intent built by
 * ProxyDelegate.
 */
package app.media;

import android.content.Context;
import android.os.Bundle;

import com.jalriro.common.proxy.ProxyDelegate;
import com.jalriro.tplayer.R;

import app.core.BaseActivity;

public final class LyricHelpActivity extends BaseActivity {
    public static void launch(Context context) {
        context.startActivity(ProxyDelegate.createIntent(context, LyricHelpActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lyric_help);
    }
}
