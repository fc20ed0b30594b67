/*
 * Defines the pager page for one folder tab, whose title is also the folder name passed to
 * AudioListFragment, with the favorites flag cleared.
 */
package app.ui;

import androidx.fragment.app.Fragment;

import com.jalriro.juicer.view.JViewPager;

class FolderPage extends JViewPager.TitledPage {
    final MusicFragment musicFragment;

    FolderPage(MusicFragment musicFragment, String title) {
        super(title);
        this.musicFragment = musicFragment;
    }

    @Override
    public Fragment createFragment(int pos, String title) {
        return MusicFragment.AudioListFragment.newInstance(musicFragment, title, false);
    }
}
