/*
 * Robolectric test that a PriceItemView bound to a JSON row shows an integer under "image" as that
 * drawable. After a second bind with a null "title", the row shows an empty title instead of the
 * earlier "Morning".
 */
package app.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.tplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.activity.ActivityHost;

@RunWith(RobolectricTestRunner.class)
public class PriceItemViewTest {

    @Test
    public void dataShowsDrawableIdsAsImagesAndNullAsEmptyText() {
        Activity activity = Robolectric.buildActivity(ActivityHost.class).setup().get();
        PriceItemView row = new PriceItemView(activity, R.layout.main_audio_list_item);
        JSONObject track = new JSONObject();
        track.put("image", R.drawable.icon_music);
        track.put("title", "Morning");
        row.bind(track);
        // Rebinding the same object with a null title checks that the old text is replaced, not
        // kept.
        track.put("title", null);
        row.bind(track);
        ImageView image = row.getRootView().findViewWithTag("image");
        assertEquals(R.drawable.icon_music, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals("", row.findView(R.id.title, TextView.class).getText().toString());
    }
}
