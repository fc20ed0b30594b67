/*
 * Tests the home screen MainActivity. It covers the permission dialog shown shortly after start,
 * the system permission answer, the three-page pager with its tabs, the More page entries and the
 * video album grid. Saying no to the dialog, or denying a permission, ends the process through
 * System.exit, which exits catches by throwing from a SecurityManager. Tests that need data call
 * stands, which starts AppBackend, puts its url in the tplayer.api.url property and installs
 * MediaStoreStandIn; tearDown stops the backend and clears the property.
 */
package com.jalriro.tplayer.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static app.ui.MusicKit.idleUntil;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson2.JSONObject;
import com.google.android.material.tabs.TabLayout;
import com.jalriro.juicer.view.JGridView;
import com.jalriro.juicer.view.JViewPager;
import com.jalriro.tplayer.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.run.MediaStoreStandIn;
import backend.AppBackend;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Both media permissions in the order MainActivity must request them; answerSystem compares
     * against exactly this order.
     */
    private final String[] media = {Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO};
    private MainActivity main;

    @After
    public void tearDown() {
        AppBackend.stop();
        System.clearProperty("tplayer.api.url");
    }

    /** Runs action with System.exit stopped; tells whether it was called. */
    @SuppressWarnings("removal")
    private static boolean exits(Runnable action) {
        // A local marker type, so an exit blocked here can be told apart from any other security
        // exception.
        class Exit extends SecurityException {
        }
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Throwing stops the exit; the exception then travels up through the action.
                throw new Exit();
            }
        });
        try {
            action.run();
            return false;
        } catch (RuntimeException e) {
            // The Exit may arrive wrapped by code between the action and here, so the cause chain
            // is walked; any other exception is rethrown unchanged.
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof Exit) {
                    return true;
                }
            }
            throw e;
        } finally {
            // Removed in every case, so later code never runs under this manager.
            System.setSecurityManager(null);
        }
    }

    private AlertDialog askedAfterStart() {
        // No permission is granted first; 500 ms of main looper time lets the dialog appear before
        // its message is checked.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals("To use player need video and audio permission, request now?", message.getText().toString());
        return dialog;
    }

    private static void tap(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void answerSystem(int audio, int video) {
        // Checks that the last request asked for exactly the two media permissions, then feeds the
        // given results back to the activity.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(List.of(media), List.of(request.requestedPermissions));
        main.onRequestPermissionsResult(request.requestCode, media, new int[]{audio, video});
    }

    private MediaStoreStandIn stands() throws Exception {
        // Starts the backend with an empty JSONObject and the strings u and p, and sets its url as
        // tplayer.api.url before the media store is installed.
        System.setProperty("tplayer.api.url", AppBackend.start(new JSONObject(), "u", "p"));
        return MediaStoreStandIn.install();
    }

    @Test
    public void permissionGateNoExits() {
        AlertDialog dialog = askedAfterStart();
        // Answering no to the app's own dialog must call System.exit.
        assertTrue(exits(() -> tap(dialog, DialogInterface.BUTTON_NEGATIVE)));
    }

    @Test
    public void permissionGateYesAsksTheSystem() throws Exception {
        stands();
        int granted = PackageManager.PERMISSION_GRANTED;
        tap(askedAfterStart(), DialogInterface.BUTTON_POSITIVE);
        // Audio granted but video denied: the app shows a toast and exits.
        assertTrue(exits(() -> answerSystem(granted, PackageManager.PERMISSION_DENIED)));
        assertEquals("to use player need video and audio permission", ShadowToast.getTextOfLatestToast());

        tap(askedAfterStart(), DialogInterface.BUTTON_POSITIVE);
        // Also granted on the shadow application, so permission checks made after the callback
        // pass as well.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(media);
        answerSystem(granted, granted);
        JViewPager pager = main.findViewById(R.id.pager);
        // The pager has three pages and opens on page 1.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }

    private void startHome() {
        // Both permissions are granted before creation, so the home pages load without the dialog
        // step.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(media);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Fragment page(int position) {
        // getItem returns the pager's fragment for that position; the wait lets its view be
        // created.
        Fragment fragment = ((JViewPager) main.findViewById(R.id.pager)).getAdapter().getItem(position);
        idleUntil(() -> fragment.getView() != null);
        return fragment;
    }

    @Test
    public void moreTabEntriesOpenTheirScreens() throws Exception {
        stands();
        startHome();
        View more = page(2).getView();
        // Pairs of a label and the simple class name of the screen it opens.
        String[] entries = {"Favorites", "FavoriteActivity", "Multi-screen", "MultiPlayerActivity", "Premium", "PurchaseActivity",
                "Settings", "SettingsActivity", "Convert subtitle", "ConvertSubtitleActivity", "Sync subtitle", "SyncSubtitleActivity"};
        for (int i = 0; i < entries.length; i += 2) {
            ArrayList<View> found = new ArrayList<>();
            more.findViewsWithText(found, entries[i], View.FIND_VIEWS_WITH_TEXT);
            found.get(0).performClick();
            // getNextStartedActivity takes each started intent off the queue, so every pass reads
            // the intent its own click started; its proxyClass extra must end with the paired
            // class name.
            String screen = shadowOf(main).getNextStartedActivity().getStringExtra("proxyClass");
            assertTrue(entries[i], screen.endsWith("." + entries[i + 1]));
        }
    }

    @Test
    public void tabsGridAndRefreshEvents() throws Exception {
        MediaStoreStandIn store = stands();
        startHome();
        JViewPager pager = main.findViewById(R.id.pager);
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        assertEquals(1, pager.getCurrentItem());
        for (int i = 0; i < 3; i++) {
            // FragmentPagerAdapter tags its fragments android:switcher:<pager id>:<position>, so
            // finding the same instance by tag shows the adapter returns the fragments the manager
            // holds.
            String tag = "android:switcher:" + pager.getId() + ":" + i;
            assertSame(pager.getAdapter().getItem(i), main.getSupportFragmentManager().findFragmentByTag(tag));
            assertEquals(List.of("Music", "Video", "More").get(i), tabs.getTabAt(i).getText().toString());
        }
        tabs.getTabAt(2).select();
        assertEquals(2, pager.getCurrentItem());

        // One tile per album.
        JGridView grid = page(1).getView().findViewById(R.id.grid);
        // Two albums in the media: tile 1 is Movies, holding 2 videos.
        idleUntil(() -> grid.getAdapter().getCount() == 2);
        View tile = grid.getAdapter().getView(1, null, grid);
        assertEquals("Movies", ((TextView) tile.findViewById(R.id.name)).getText().toString());
        assertEquals("2", ((TextView) tile.findViewById(R.id.videoCount)).getText().toString());

        // Deleting Holiday.mp4, the only Camera video, and posting RefreshVideo must reload the
        // grid down to one album.
        assertTrue(new File(store.getRoot(), "Camera/Holiday.mp4").delete());
        EventBus.getDefault().post("RefreshVideo");
        idleUntil(() -> grid.getAdapter().getCount() == 1);
    }
}
