/*
 * Defines the pager page for the favorites tab, which builds an AudioListFragment with the
 * favorites flag set so tracks from every folder are filtered by the favorites list.
 */
package app.ui;

import androidx.fragment.app.Fragment;

import com.jalriro.juicer.view.JViewPager;

class FavoritesPage extends JViewPager.TitledPage {
    final MusicFragment musicFragment;

    FavoritesPage(MusicFragment musicFragment, String title) {
        super(title);
        this.musicFragment = musicFragment;
    }

    @Override
    public Fragment createFragment(int pos, String title) {
        return MusicFragment.AudioListFragment.newInstance(musicFragment, title, true);
    }
}
