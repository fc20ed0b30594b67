/*
 * Handles taps and long presses on a track list. A tap turns every row of the list into a
 * MusicPlayListItem, starts that playlist in MusicService at the tapped index, and updates the
 * owner's card through playItem. A long press opens a menu. It offers an edit dialog, which runs
 * EditSongTask with a progress indicator, and either adding or removing the favorite depending on
 * whether the list is the favorites page. Favorite changes post "RefreshFavoriteMusic" on the
 * default EventBus.
 */
package app.ui;

import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.juicer.view.JListView;
import com.jalriro.player.component.MusicService;
import com.jalriro.player.dto.MusicPlayListItem;
import com.jalriro.tplayer.R;
import com.jalriro.tplayer.enums.MediaType;

import storage.FavoriteList;

import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import app.util.AsyncRunner;
import app.util.DialogUtils;

class TrackClickListener extends JListView.OnListClickListener {
    final MusicFragment.AudioListFragment fragment;

    TrackClickListener(MusicFragment.AudioListFragment fragment) {
        this.fragment = fragment;
    }

    private void saveEdit(Dialog dialog, Uri uri, EditText title, EditText artist, EditText album, JSONObject data, View saveButton) {
        // The dialog is dismissed before the task starts, and the task still reads the EditTexts
        // afterwards.
        DialogUtils.dismiss(dialog);

        AsyncRunner.AsyncOptions asyncOptions = new AsyncRunner.AsyncOptions();
        asyncOptions.showProgress = true;
        AsyncRunner.execute(fragment.getActivity(), asyncOptions, new EditSongTask(this, uri, title, artist, album, data));
    }

    private void showEditDialog(JSONObject data, Uri uri) {
        Dialog dialog = DialogUtils.createDialog(fragment.getActivity(), R.layout.dialog_edit_song);
        // The edit fields are looked up from the dialog window's decor view.
        View rootView = dialog.getWindow().getDecorView().getRootView();

        EditText title = rootView.findViewById(androidx.media.R.id.title);
        EditText artist = rootView.findViewById(R.id.artist);
        EditText album = rootView.findViewById(R.id.album);
        // The fields are prefilled from the row's "title", "artist" and "album" keys.
        title.setText(data.getString("title"));
        artist.setText(data.getString("artist"));
        album.setText(data.getString("album"));

        rootView.findViewById(R.id.save).setOnClickListener((saveButton) -> saveEdit(dialog, uri, title, artist, album, data, saveButton));

        DialogUtils.show(dialog);
    }

    private static void removeFavorite(Uri uri) {
        FavoriteList list = new FavoriteList(MediaType.Audio);
        // Both favorite actions check membership first, so the event is posted only when the list
        // actually changes. Only adding shows a toast.
        if (list.contains(uri.toString())) {
            list.removeItem(uri.toString());
            EventBus.getDefault().post("RefreshFavoriteMusic");
        }
    }

    private void addFavorite(Uri uri) {
        FavoriteList list = new FavoriteList(MediaType.Audio);
        if (!list.contains(uri.toString())) {
            list.addAudio(uri.toString());
            EventBus.getDefault().post("RefreshFavoriteMusic");
            Toast.makeText(fragment.getActivity(), "add to favorites", Toast.LENGTH_SHORT).show();
        }
    }

    // plays the whole shown list, starting at the clicked track
    @Override
    public void onItemClick(View view, JSONObject data, int pos) {
        List<MusicPlayListItem> list = new LinkedList<>();
        // The playlist is rebuilt from every row in adapter order, so pos indexes both. For
        // example, tapping the third of five rows sends a five-item playlist starting at index 2.
        for (JListView.Item row : MusicFragment.AudioListFragment.getListView(fragment).getAdapter().getItems()) {
            MusicPlayListItem item = new MusicPlayListItem();
            // "image" may hold the fallback drawable id set in loadTracks rather than an image
            // location.
            item.imageUri = row.data.getString("image");
            item.displayName = row.data.getString("displayName");
            item.title = row.data.getString("title");
            item.artist = row.data.getString("artist");
            item.album = row.data.getString("album");
            item.musicUri = row.data.getString("uri");
            list.add(item);
        }
        MusicService.startPlayList(fragment.getActivity(), list, pos);
        // The static owner's card updates immediately with the tapped item.
        MusicFragment.AudioListFragment.getOwner().playItem(list.get(pos));
    }

    @Override
    public void onItemLongClick(View view, JSONObject data, int pos) {
        // The row's uri is used both as the file to edit and, as a string, as the favorites key.
        Uri uri = Uri.parse(data.getString("uri"));
        DialogUtils.Menu menu = DialogUtils.popupMenu(fragment.getActivity(), view);
        menu.add("Edit Song Info", () -> showEditDialog(data, uri));
        // The favorites page offers removal, and every folder page offers adding.
        if (MusicFragment.AudioListFragment.isFavoritesOnly(fragment)) {
            menu.add("Remove from Favorites", () -> removeFavorite(uri));
        } else {
            menu.add("Add to Favorites", () -> addFavorite(uri));
        }

        menu.show();
    }
}
