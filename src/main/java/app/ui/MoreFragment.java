/*
 * Builds the More tab's view through PriceItemView and hands it this fragment as its event target,
 * so the subtitle tool entries call the handlers below.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.jalriro.tplayer.R;

import app.media.ConvertSubtitleActivity;
import app.media.SyncSubtitleActivity;
import app.widget.PriceItemView;

/**
 * The "More" tab: Favorites, Multi-screen, Premium and Settings reach MainActivity's handlers
 * through android:onClick; the two subtitle tools are handled here.
 */
public class MoreFragment extends Fragment {

    public static MoreFragment newInstance() {
        return new MoreFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PriceItemView helper = new PriceItemView(inflater.getContext(), R.layout.main_more);
        // Set before the root view is returned, so the target is in place before any click can
        // arrive.
        helper.setEventTarget(this);
        return helper.getRootView();
    }

    /**
     * Takes a View so it fits an onClick handler's signature; it opens the tool from the hosting
     * activity.
     */
    public void convertSubtitle(View view) {
        ConvertSubtitleActivity.launch(getActivity());
    }

    public void syncSubtitle(View view) {
        SyncSubtitleActivity.launch(getActivity());
    }
}
