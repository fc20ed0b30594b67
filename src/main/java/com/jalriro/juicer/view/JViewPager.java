/*
 * Shows a list of titled pages, each turned into a fragment on demand, in a ViewPager whose
 * swiping and animated page changes can each be switched off. Pages go into the nested adapter's
 * list through addPage, and the adapter answers count, titles and fragments from that list. Each
 * page keeps its own fragment: getItem creates it once, and instantiateItem replaces it with
 * whatever fragment the FragmentManager hands back, so the field follows the fragment actually
 * shown. The view must be inflated with a FragmentActivity context.
 */
package com.jalriro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * A ViewPager of titled fragment pages; swiping and the page-change animation can be turned off.
 */
public class JViewPager extends ViewPager {

    private final Adapter adapter;

    private boolean disableScroll;

    private boolean smoothScroll = true;

    public JViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The cast throws ClassCastException if the view is inflated with a context that is not a
        // FragmentActivity.
        adapter = new Adapter((FragmentActivity) context);
        setAdapter(adapter);
    }

    /**
     * With notify false, several pages can be added and the pager refreshed once afterwards; until
     * notifyDataSetChanged runs, getCount already reports the new size.
     */
    public void addPage(TitledPage page, boolean notify) {
        adapter.pages.add(page);
        if (notify) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setDisableScroll(boolean disableScroll) {
        this.disableScroll = disableScroll;
    }

    public void setSmoothScroll(boolean smoothScroll) {
        this.smoothScroll = smoothScroll;
    }

    @Override
    public void setCurrentItem(int item) {
        // Every one-argument page change takes the smoothScroll flag, so turning it off makes
        // programmatic jumps immediate.
        super.setCurrentItem(item, smoothScroll);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When scrolling is disabled, touches are neither intercepted nor consumed, so they stay
        // with the child views.
        return !disableScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !disableScroll && super.onTouchEvent(ev);
    }

    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * A page: its title and how to create its fragment.
     */
    public static abstract class TitledPage {
        final String title;
        /**
         * Set lazily by getItem and overwritten by instantiateItem; null until the page is first
         * needed.
         */
        Fragment fragment;

        public TitledPage(String title) {
            this.title = title;
        }

        public abstract Fragment createFragment(int position, String title);
    }

    public static class Adapter extends FragmentPagerAdapter {
        private final List<TitledPage> pages = new ArrayList<>();

        Adapter(FragmentActivity activity) {
            // Only the visible page's fragment is moved to RESUMED; the other kept fragments stop
            // at STARTED.
            super(activity.getSupportFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        /**
         * Only the page list is emptied; fragments already attached stay with the FragmentManager.
         */
        public void clear(boolean notify) {
            pages.clear();
            if (notify) {
                notifyDataSetChanged();
            }
        }

        /**
         * The page's live fragment: the one the FragmentManager holds once the page was shown,
         * else the one created for it.
         */
        @NonNull
        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when it finds no existing fragment for the
            // position, so the cached fragment is reused across calls.
            TitledPage page = pages.get(position);
            if (page.fragment == null) {
                page.fragment = page.createFragment(position, page.title);
            }
            return page.fragment;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The superclass may return a fragment restored by the FragmentManager instead of the
            // one from getItem; storing it keeps page.fragment pointing at the live instance.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            pages.get(position).fragment = fragment;
            return fragment;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pages.get(position).title;
        }
    }
}
