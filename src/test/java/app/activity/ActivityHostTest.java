/*
 * Robolectric tests of the activity plumbing: ActivityHost's result flow through an
 * ActivityResultCallback for a cancelled and an OK result, and ProxyActivity choosing its delegate
 * from the intent extra or finishing without one.
 */
package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.jalriro.common.proxy.ProxyActivity;
import com.jalriro.common.proxy.ProxyDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import app.media.LyricHelpActivity;

@RunWith(RobolectricTestRunner.class)
public class ActivityHostTest {

    private final List<Object> results = new ArrayList<>();

    /**
     * Records each call in results, so the assertions check both which callback methods ran and in
     * what order.
     */
    private ActivityResultCallback<Uri> pick = new ActivityResultCallback<Uri>() {
        @Override
        public Intent createIntent(Context context) {
            return new Intent(Intent.ACTION_OPEN_DOCUMENT);
        }

        @Override
        public Uri parseResult(int resultCode, Intent result) {
            results.add("parsed");
            return result.getData();
        }

        @Override
        public void onActivityResult(boolean success, Uri result) {
            results.add(success);
            results.add(result);
        }
    };

    @Test
    public void resultCallbackParsesOnlyOk() {
        ActivityHost host = Robolectric.buildActivity(ActivityHost.class).setup().get();
        ShadowActivity shadow = shadowOf(host);

        host.launchForResult(pick);
        Intent started = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.getAction());
        // A cancelled result must skip parseResult; results is then false followed by a null Uri.
        shadow.receiveResult(started, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(false), results.subList(0, 1));
        assertNull(results.get(1));

        // Cleared so the second launch is checked on its own calls.
        results.clear();
        host.launchForResult(pick);
        started = shadow.getNextStartedActivity();
        shadow.receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        // With RESULT_OK, parseResult runs first, then onActivityResult gets true and the parsed
        // Uri.
        assertEquals(List.of("parsed", true, Uri.parse("content://media/1")), results);
    }

    @Test
    public void proxyActivityCreatesDelegateFromExtra() {
        Context context = RuntimeEnvironment.getApplication();
        // An intent built for a known screen class keeps the proxy open after setup.
        Intent intent = ProxyDelegate.createIntent(context, LyricHelpActivity.class);
        ProxyActivity activity = Robolectric.buildActivity(ProxyActivity.class, intent).setup().get();
        assertFalse(activity.isFinishing());

        ProxyActivity noExtra = Robolectric.buildActivity(ProxyActivity.class, new Intent(context, ProxyActivity.class)).setup().get();
        assertTrue(noExtra.isFinishing());

        // An extra naming a class that does not exist makes create throw.
        Intent wrong = new Intent(context, ProxyActivity.class).putExtra("proxyClass", "app.media.NoSuchScreen");
        assertThrows(RuntimeException.class, () -> Robolectric.buildActivity(ProxyActivity.class, wrong).create());
    }
}
