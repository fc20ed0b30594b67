// Start harness (not a test): runs the app as its host would, under Robolectric, with the stand-ins, and prints the screen.
package app.run;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.alibaba.fastjson2.JSONObject;
import com.google.android.material.tabs.TabLayout;
import com.jalriro.juicer.view.JViewPager;
import com.jalriro.tplayer.R;
import com.jalriro.tplayer.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

import backend.AppBackend;

import static org.robolectric.Shadows.shadowOf;

/**
 * mvn -B test -Dtest=StartApp [-Dmedia=FOLDER] [-Dtab=Music|Video|More]: grants the media
 * permissions as a user would, serves FOLDER's audio and video through the MediaStore stand-in,
 * points the app's back-end at the stand-in on this machine, starts MainActivity, lets the main
 * looper run and prints the tab titles and what the chosen tab shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MediaStoreStandIn.install(new File(System.getProperty("media", "src/test/resources/media")));
        System.setProperty("tplayer.api.url", AppBackend.start(new JSONObject(), "subtitle-user", "subtitle-password"));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            settle();
            String tab = System.getProperty("tab");
            TabLayout tabs = activity.findViewById(R.id.tabLayout);
            for (int i = 0; tab != null && i < tabs.getTabCount(); i++) {
                if (tab.equalsIgnoreCase(String.valueOf(tabs.getTabAt(i).getText()))) {
                    tabs.getTabAt(i).view.performClick();
                    settle();
                }
            }
            StringBuilder screen = new StringBuilder();
            print(activity.getWindow().getDecorView(), "", screen);
            System.out.println("===== screen =====\n" + screen + "==================");
        } finally {
            AppBackend.stop();
        }
    }

    /** Lets posted work, delays and background loads finish. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
    }

    /** Visible texts, one a line, indented by depth; lists and grids by their rows; pagers by their current page. */
    private static void print(View view, String indent, StringBuilder out) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(indent).append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof JViewPager) {
            JViewPager pager = (JViewPager) view;
            out.append(indent).append("[page ").append(pager.getAdapter().getPageTitle(pager.getCurrentItem())).append("]\n");
            print(pager.getAdapter().getItem(pager.getCurrentItem()).getView(), indent + "  ", out);
        } else if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                out.append(indent).append("- row ").append(i + 1).append('\n');
                print(list.getAdapter().getView(i, null, list), indent + "    ", out);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent, out);
            }
        }
    }
}
