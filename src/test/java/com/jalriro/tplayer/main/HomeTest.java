package com.jalriro.tplayer.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson2.JSONObject;
import com.google.android.material.tabs.TabLayout;
import com.jalriro.juicer.view.JGridView;
import com.jalriro.juicer.view.JListView;
import com.jalriro.juicer.view.JViewPager;
import com.jalriro.tplayer.R;
import com.jalriro.tplayer.enums.MediaType;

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
import app.ui.MusicFragment;
import backend.AppBackend;
import storage.FavoriteList;

import static app.ui.MusicKit.idleUntil;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String[] media = {Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO};

    private static class Exit extends SecurityException {
    }

    @After
    public void tearDown() {
        AppBackend.stop();
        System.clearProperty("tplayer.api.url");
    }

    /** Runs action and tells whether it called System.exit (which is stopped). */
    @SuppressWarnings("removal")
    private static boolean exits(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new Exit();
            }
        });
        try {
            action.run();
            return false;
        } catch (RuntimeException e) {
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof Exit) {
                    return true;
                }
            }
            throw e;
        } finally {
            System.setSecurityManager(previous);
        }
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private MainActivity main;

    private AlertDialog askedAfterStart() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(500);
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
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(List.of(media), List.of(request.requestedPermissions));
        main.onRequestPermissionsResult(request.requestCode, media, new int[]{audio, video});
    }

    @Test
    public void permissionGateNoExits() {
        AlertDialog dialog = askedAfterStart();
        assertTrue(exits(() -> tap(dialog, DialogInterface.BUTTON_NEGATIVE)));
    }

    @Test
    public void permissionGateYesAsksTheSystem() throws Exception {
        System.setProperty("tplayer.api.url", AppBackend.start(new JSONObject(), "u", "p"));
        MediaStoreStandIn.install();
        int granted = PackageManager.PERMISSION_GRANTED;

        // The user refuses in the system prompt: a toast, then exit.
        tap(askedAfterStart(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(exits(() -> answerSystem(granted, PackageManager.PERMISSION_DENIED)));
        assertEquals("to use player need video and audio permission", ShadowToast.getTextOfLatestToast());

        // The user allows: the home tabs open on Video.
        tap(askedAfterStart(), DialogInterface.BUTTON_POSITIVE);
        shadowOf(app).grantPermissions(media);
        answerSystem(granted, granted);
        JViewPager pager = main.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }

    private MediaStoreStandIn startHome() throws Exception {
        System.setProperty("tplayer.api.url", AppBackend.start(new JSONObject(), "u", "p"));
        MediaStoreStandIn store = MediaStoreStandIn.install();
        shadowOf(app).grantPermissions(media);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return store;
    }

    private Fragment page(int position) {
        Fragment fragment = ((JViewPager) main.findViewById(R.id.pager)).getAdapter().getItem(position);
        idleUntil(() -> fragment.getView() != null);
        return fragment;
    }

    private static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void moreTabEntriesOpenTheirScreens() throws Exception {
        startHome();
        View more = page(2).getView();
        String[][] entries = {{"Favorites", "app.media.FavoriteActivity"}, {"Multi-screen", "app.media.MultiPlayerActivity"},
                {"Premium", "app.ui2.PurchaseActivity"}, {"Settings", "app.media.SettingsActivity"},
                {"Convert subtitle", "app.media.ConvertSubtitleActivity"}, {"Sync subtitle", "app.media.SyncSubtitleActivity"}};
        for (String[] entry : entries) {
            withText(more, entry[0]).performClick();
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(entry[0], entry[1], started.getStringExtra("proxyClass"));
        }
    }

    @Test
    public void tabsGridAndRefreshEvents() throws Exception {
        MediaStoreStandIn store = startHome();
        JViewPager pager = main.findViewById(R.id.pager);
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        assertEquals("Music Video More", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText() + " " + tabs.getTabAt(2).getText());
        // getItem gives the fragments the FragmentManager shows.
        for (int i = 0; i < 3; i++) {
            assertSame(pager.getAdapter().getItem(i), main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + i));
        }
        tabs.getTabAt(2).select();
        assertEquals(2, pager.getCurrentItem());

        // The album grid: one tile per album; a tap opens the album's videos.
        JGridView grid = page(1).getView().findViewById(R.id.grid);
        idleUntil(() -> grid.getAdapter().getCount() == 2);
        View tile = grid.getAdapter().getView(1, null, grid);
        assertEquals("Movies", ((TextView) tile.findViewById(R.id.name)).getText().toString());
        assertEquals("2", ((TextView) tile.findViewById(R.id.videoCount)).getText().toString());
        grid.performItemClick(tile, 1, 1);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals("app.media.VideoListActivity", started.getStringExtra("proxyClass"));
        assertEquals("Movies", started.getStringExtra("album"));

        // "RefreshVideo" reloads the grid.
        assertTrue(new File(store.getRoot(), "Camera/Holiday.mp4").delete());
        EventBus.getDefault().post("RefreshVideo");
        idleUntil(() -> grid.getAdapter().getCount() == 1);

        // "RefreshFavoriteMusic" reloads the Favorites page of the Music tab.
        MusicFragment music = (MusicFragment) page(0);
        idleUntil(() -> music.getAllAudio().size() == 3);
        Fragment favorites = ((JViewPager) music.getView().findViewById(R.id.folderViewPager)).getAdapter().getItem(0);
        idleUntil(() -> favorites.getView() != null);
        JListView list = favorites.getView().findViewById(R.id.list);
        assertEquals(0, list.getAdapter().getCount());
        new FavoriteList(MediaType.Audio).addAudio(music.getAllAudio().get(0).uri);
        EventBus.getDefault().post("RefreshFavoriteMusic");
        idleUntil(() -> list.getAdapter().getCount() == 1);
    }
}
