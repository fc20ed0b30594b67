/*
 * A single test walks through the settings screen hosted in ProxyActivity. It checks the defaults,
 * the about dialog and the lyrics help launch. It checks that the folder picker's tree URI is
 * stored under LyricsLocation, and that the file size filter is stored, shown and announced on
 * EventBus. It then checks the subtitle seek bars: the live preview, saving and restoring across
 * pause and resume, and the reset buttons.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jalriro.common.proxy.ProxyActivity;
import com.jalriro.common.proxy.ProxyDelegate;
import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.tplayer.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import docs.FolderDocumentsProvider;
import storage.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * While registered, collects String events posted on the default EventBus; objects of other
     * types are not delivered to this subscriber.
     */
    public static class Events {
        final List<Object> posted = new ArrayList<>();

        @Subscribe
        public void onEvent(String event) {
            posted.add(event);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs the work the click posted, so assertions see its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsScreenJobs() throws Exception {
        Intent intent = ProxyDelegate.createIntent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
        ActivityController<ProxyActivity> controller = Robolectric.buildActivity(ProxyActivity.class, intent).setup();
        ProxyActivity settings = controller.get();
        // With no signed-in user, the account panel shows the "Sign in" prompt, and no size filter
        // is set.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.accountPanel).getVisibility());
        assertEquals("Sign in", text(settings, R.id.name));
        assertEquals("None", text(settings, R.id.filterFileSize));

        click(settings, R.id.about);
        // The about dialog's message begins with "Version".
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().startsWith("Version"));
        click(settings, R.id.lyricTip);
        // The lyrics help screen is a delegate, so its class name arrives in the proxyClass extra.
        assertEquals(LyricHelpActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getStringExtra("proxyClass"));

        // The lyrics folder comes from the system folder picker.
        temp.newFolder("Lyrics");
        click(settings, R.id.lyricsLocation);
        Intent picker = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        Uri tree = FolderDocumentsProvider.start(new File(temp.getRoot(), "Lyrics"));
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        // The URI is stored while the result is handled, with no idle needed.
        assertEquals(tree.toString(), KeyValueUtil.getString("LyricsLocation", null));

        // The size filter is stored, shown, and the video tab is told to refresh.
        Events events = new Events();
        // The subscriber is registered only around the filter choice, so only events from that
        // choice are captured.
        EventBus.getDefault().register(events);
        click(settings, R.id.filterFileSize);
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Option 1 stores 52428800 bytes, which is 50 × 1024 × 1024.
        options.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        EventBus.getDefault().unregister(events);
        assertEquals(52428800L, AppPreferences.getFilterFileSize());
        assertFalse("None".equals(text(settings, R.id.filterFileSize)));
        assertEquals(List.of("RefreshVideo"), events.posted);

        // Subtitle preview follows the seek bars live; the values are saved on pause and shown on resume.
        SeekBar font = settings.findViewById(R.id.fontSeekBar);
        SeekBar transparency = settings.findViewById(R.id.transparencySeekBar);
        TextView preview = settings.findViewById(R.id.subtitle);
        font.setProgress(30);
        transparency.setProgress(0);
        // The preview's text size in px is the progress in sp times scaledDensity, here 30 ×
        // scaledDensity.
        assertEquals(30f * settings.getResources().getDisplayMetrics().scaledDensity, preview.getTextSize(), 0.01);
        // Transparency 0 gives an opaque black background.
        assertEquals(0xff000000, ((ColorDrawable) preview.getBackground()).getColor());
        controller.pause();
        font.setProgress(5);
        // Resume restores the values saved at pause, which overrides the change made while paused.
        controller.resume();
        assertEquals(30, font.getProgress());
        assertEquals(0, transparency.getProgress());
        // The transparency is stored as a "#AARRGGBB" string.
        assertEquals("#ff000000", AppPreferences.getSubtitleTransparency());
        click(settings, R.id.resetFontSize);
        click(settings, R.id.resetTransparency);
        // The reset buttons restore font size 20 and transparency 4.
        assertEquals(20, font.getProgress());
        assertEquals(4, transparency.getProgress());
    }
}
