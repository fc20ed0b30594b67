package com.jalriro.tplayer;

import android.Manifest;
import android.os.Looper;

import com.google.android.material.tabs.TabLayout;
import com.jalriro.juicer.view.JGridView;
import com.jalriro.juicer.view.JListView;
import com.jalriro.juicer.view.JViewPager;
import com.jalriro.tplayer.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.run.MediaStoreStandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void homeShowsThreeTabsAndTheVideoAlbums() throws Exception {
        MediaStoreStandIn.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_MEDIA_VIDEO);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }

        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        assertEquals(List.of("Music", "Video", "More"), titles);
        JViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());

        JGridView grid = pager.getAdapter().getItem(1).getView().findViewById(R.id.grid);
        List<String> albums = new ArrayList<>();
        for (JListView.Item item : grid.getAdapter().getItems()) {
            albums.add(item.data.getString("name") + ":" + item.data.getIntValue("videoCount"));
        }
        assertEquals(List.of("Camera:1", "Movies:2"), albums);
    }
}
