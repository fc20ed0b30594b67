/*
 * Main screen with three tabs, Music, Video and More, in a pager that cannot be swiped and whose
 * tabs are wired to a TabLayout. onCreate calls init only when storage permission is already held.
 * Otherwise, after 500 ms, it asks through a confirm dialog and then the system request, exiting
 * the process if either is refused. Refresh requests arrive as string events over EventBus and go
 * to the fragment at a fixed pager index, so the page order in init and the indices in
 * onEventAsync must stay in step. Button handlers open the settings, purchase, multi-player and
 * favorites screens.
 */
package com.jalriro.tplayer.main;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.core.splashscreen.SplashScreen;
import androidx.fragment.app.Fragment;

import app.ui2.PurchaseActivity;

import com.google.android.material.tabs.TabLayout;
import com.jalriro.juicer.view.JViewPager;
import com.jalriro.tplayer.PlayerApplication;
import com.jalriro.tplayer.R;

import app.core.PlainActivity;

import app.media.FavoriteActivity;
import app.media.MultiPlayerActivity;
import app.media.SettingsActivity;

import org.greenrobot.eventbus.EventBus;

import storage.SessionHelper;

import app.ui.AlbumFragment;
import app.ui.MoreFragment;
import app.ui.MusicFragment;

import app.util.SdkVersion;
import app.util.AsyncRunner;
import app.util.DialogUtils;
import app.util.PermissionUtils;

public final class MainActivity extends PlainActivity {

    private JViewPager viewPager;

    private void init() {
        String[] titles = {"Music", "Video", "More"};
        viewPager = findView(R.id.pager, JViewPager.class);
        viewPager.setDisableScroll(true);
        viewPager.setSmoothScroll(false);
        // With the offscreen limit equal to the page count, every page stays attached once it has
        // been created.
        viewPager.setOffscreenPageLimit(titles.length);

        for (int i = 0; i < titles.length; i++) {
            viewPager.addPage(new JViewPager.TitledPage(titles[i]) {
                @Override
                public Fragment createFragment(int position, String title) {
                    // Position, not title, picks the fragment: 0 is Music, 1 is AlbumFragment for
                    // the Video tab, and 2 is More.
                    switch (position) {
                        case 0:
                            return MusicFragment.newInstance();
                        case 1:
                            return AlbumFragment.newInstance();
                        case 2:
                            return MoreFragment.newInstance();
                    }
                    return null;
                }
            }, false);
        }

        //set current tab
        viewPager.getAdapter().notifyDataSetChanged();
        // Opens on the Video tab, index 1, without animation.
        viewPager.setCurrentItem(1, false);

        findView(R.id.tabLayout, TabLayout.class).setupWithViewPager(viewPager);

        SessionHelper.loadAppConfig(this);
    }
    //init

    public static void refreshVideo() {
        // Posts a plain string, which onEventAsync matches by equality.
        EventBus.getDefault().post("RefreshVideo");
    }

    @Override
    public void onCreate(Bundle bundle) {
        PlayerApplication.fromContext(this).onMainActivityCreate();
        super.onCreate(bundle);
        getWindow().setStatusBarColor(getColor(R.color.main_sub_bg));
        // The compat splash screen is installed only below Android 12.
        if (SdkVersion.get() < Build.VERSION_CODES.S) {
            SplashScreen.installSplashScreen(this);
        }
        setContentView(R.layout.main);

        //permission
        if (PermissionUtils.hasStoragePermission(this)) {
            init();
        } else {
            // If permission is missing, the request is posted through AsyncRunner and asked 500 ms
            // later.
            AsyncRunner.runDelayed(this, 500, () -> requestPermission());
        }
    }

    private void requestPermission() {
        DialogUtils.confirm(this, "To use player need video and audio permission, request now?",
                result -> onPermissionDialogResult(result));
    }

    //permission dialog result
    private void onPermissionDialogResult(Boolean result) {
        // Declining the explanation ends the whole process at once.
        if (!result) {
            System.exit(0);
            return;
        }

        //get permission
        PermissionUtils.requestStoragePermission(this,
                granted -> onPermissionResult(granted));
    }

    private void onPermissionResult(Boolean result) {
        if (result) {
            // init runs only after permission is granted, so viewPager is null until then.
            init();
        } else {
            Toast.makeText(context, "to use player need video and audio permission", Toast.LENGTH_SHORT).show();
            System.exit(0);
        }
    }
    //permission

    @Override
    public void onEventAsync(Object event) {
        if ("RefreshVideo".equals(event)) {
            // Index 1 must remain the AlbumFragment and index 0 the MusicFragment, matching the
            // switch in init, or these casts fail.
            AlbumFragment frag = (AlbumFragment) viewPager.getAdapter().getItem(1);
            frag.loadAlbums();
        } else if ("RefreshFavoriteMusic".equals(event)) {
            MusicFragment frag = (MusicFragment) viewPager.getAdapter().getItem(0);
            frag.refreshFavorites();
        }
    }

    /**
     * Takes a View so it can serve as a layout onClick target.
     */
    public void setting(View view) {
        SettingsActivity.start(this);
    }

    public void pro(View view) {
        PurchaseActivity.launch(this);
    }

    public void mulScreen(View view) {
        MultiPlayerActivity.start(this);
    }

    public void favorite(View view) {
        FavoriteActivity.launch(this);
    }

}
