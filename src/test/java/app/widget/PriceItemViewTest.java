package app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.tplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.activity.ActivityHost;

@RunWith(RobolectricTestRunner.class)
public class PriceItemViewTest {

    public static class Screen {
        final List<String> calls = new ArrayList<>();

        public void about(View view) {
            calls.add("about:" + view.getId());
        }

        void signin(View view) {
            calls.add("signin");
        }
    }

    @Test
    public void fillsViewsByNameAndWiresPublicHandlers() {
        Activity activity = Robolectric.buildActivity(ActivityHost.class).setup().get();
        PriceItemView binder = new PriceItemView(activity, R.layout.setting);
        JSONObject data = new JSONObject();
        data.put("name", "Ann");
        data.put("account", null);
        data.put("backgroundPlaying", true);
        data.put("head", R.drawable.base_user_default);
        data.put("device", new Object());
        binder.setData(data);

        assertEquals("Ann", binder.findView(R.id.name, TextView.class).getText().toString());
        assertEquals("", binder.findView(R.id.account, TextView.class).getText().toString());
        assertTrue(binder.findView(R.id.backgroundPlaying, SwitchCompat.class).isChecked());
        assertEquals(R.drawable.base_user_default,
                shadowOf(binder.findView(R.id.head, ImageView.class).getDrawable()).getCreatedFromResId());

        Screen screen = new Screen();
        binder.bind(screen);
        binder.getView(R.id.about).performClick();
        assertEquals(List.of("about:" + R.id.about), screen.calls);
        // signin is not public and filterFileSize has no handler: no listener.
        assertFalse(binder.getView(R.id.signin).hasOnClickListeners());
        assertFalse(binder.getView(R.id.filterFileSize).hasOnClickListeners());

        // A String tag names the view before its id.
        PriceItemView row = new PriceItemView(activity, R.layout.main_audio_list_item);
        JSONObject track = new JSONObject();
        track.put("image", String.valueOf(R.drawable.icon_music));
        track.put("title", "Morning");
        row.bind(track);
        assertNotNull(((ImageView) row.getRootView().findViewWithTag("image")).getDrawable());
        assertEquals("Morning", row.findView(R.id.title, TextView.class).getText().toString());
    }
}
