/*
 * Lists the videos in one folder, sorted by a stored field and order, and lets the user play,
 * delete or favorite them. reload reads "SortField" (Name, Date or Size, default Date) and
 * "SortType" (Asc or Desc, default Desc) from KeyValueUtil. It then updates the header views and
 * asks VideoLoader for the folder's videos, which showVideos turns into rows. Every action that
 * changes sorting, favorites or files calls reload again, so the list is rebuilt instead of
 * patched. The rotation of the sort-order arrow also serves as state, because sortType reads it to
 * decide the next order.
 */
package app.media;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.proxy.ProxyDelegate;
import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.juicer.view.JListView;
import com.jalriro.player.dto.VideoPlayListItem;
import com.jalriro.tplayer.R;
import com.jalriro.tplayer.dto.VideoDTO;
import com.jalriro.tplayer.enums.MediaType;

import storage.FavoriteList;
import storage.VideoLoader;

import app.util.DialogUtils;
import app.util.DocumentUtils;
import app.core.BaseActivity;

import java.util.LinkedList;
import java.util.List;

import app.activity.ActivityHost;

public final class VideoListActivity extends BaseActivity {
    /**
     * Folder name from the "album" intent extra; it is shown as the title and used as the query
     * folder.
     */
    private String album;
    private ImageView sortTypeView;
    private TextView sortFieldView;
    private JListView list;

    private void reload() {
        sortFieldView.setText(KeyValueUtil.getString("SortField", "Date"));
        // Desc shows the arrow at 90 degrees and Asc shows it at 270.
        sortTypeView.setRotation(KeyValueUtil.getString("SortType", "Desc").equals("Desc") ? 90 : 270);
        VideoLoader.VideoQuery query = new VideoLoader.VideoQuery();
        query.folder = album;
        query.sortOrder = KeyValueUtil.getString("SortType", "Desc");
        // Maps the stored field name to a MediaStore column, so "Size" sorts by "_size"; any other
        // stored value leaves sortColumn at the VideoQuery default.
        switch (KeyValueUtil.getString("SortField", "Date")) {
            case "Name":
                query.sortColumn = "_display_name";
                break;
            case "Size":
                query.sortColumn = "_size";
                break;
            case "Date":
                query.sortColumn = "date_modified";
                break;
        }
        // The callback receives the loaded videos and replaces all rows.
        VideoLoader.loadVideoList(getActivity(), query, videos -> showVideos(videos));
    }

    private void addVideo(FavoriteList favoriteList, VideoDTO video) {
        JSONObject data = JSON.parseObject(JSON.toJSONString(video));
        data.put("object", video);
        // The favorite icon is chosen once, when the row is built; toggling it only shows up after
        // reload rebuilds the list.
        data.put("favoriteIcon", favoriteList.contains(video.uri) ? R.drawable.icon_favorite_filling : R.drawable.icon_favorite);
        list.addItem(data, R.layout.video_item, false);
    }

    private void showVideos(List<VideoDTO> videos) {
        // One FavoriteList is read for the whole batch and passed to each addVideo call.
        FavoriteList favoriteList = new FavoriteList(MediaType.Video);
        list.getAdapter().clear(false);
        videos.forEach(video -> addVideo(favoriteList, video));
        list.getAdapter().notifyDataSetChanged();
    }

    /**
     * which indexes the array that sortField offers, so 2 picks "Size".
     */
    private void onSortFieldChosen(String[] sortFields, Integer which) {
        KeyValueUtil.put("SortField", sortFields[which]);
        reload();
    }

    public static void launch(Context context, String album) {
        Intent intent = ProxyDelegate.createIntent(context, VideoListActivity.class);
        intent.putExtra("album", album);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video);
        album = getIntent().getStringExtra("album");
        getView(R.id.album, TextView.class).setText(album);
        sortFieldView = getView(R.id.sortField, TextView.class);
        sortTypeView = getView(R.id.sortType, ImageView.class);
        list = getView(R.id.list, JListView.class);
        list.setOnListClickListener(new JListView.OnListClickListener() {
            private void onDeleted(ActivityHost activity, Boolean success) {
                // Only a successful delete reloads; after a failure the current rows stay as they
                // are.
                if (success) {
                    Toast.makeText(activity, "delete success", Toast.LENGTH_SHORT).show();
                    reload();
                } else {
                    Toast.makeText(activity, "delete failed", Toast.LENGTH_SHORT).show();
                }
            }

            private void onDeleteConfirmed(ActivityHost activity, Uri videoUri, Boolean yes) {
                // Declining the confirmation does nothing.
                if (yes) {
                    DocumentUtils.deleteMedia(activity, videoUri, success -> {
                        this.onDeleted(activity, success);
                    });
                }
            }

            private void onMenuItemChosen(ActivityHost activity, Uri videoUri, Integer which) {
                // Index 0 is Delete, the only option that onItemLongClick offers.
                if (which == 0) {
                    DialogUtils.confirm(activity, "Are you sure to delete this video?", yes -> {
                        this.onDeleteConfirmed(activity, videoUri, yes);
                    });
                }
            }

            @Override
            public void onItemClick(View view, JSONObject data, int pos) {
                // Built from every row in adapter order, so pos makes the clicked video the first
                // one played.
                List<VideoPlayListItem> playList = new LinkedList<>();
                for (JListView.Item item : list.getAdapter().getItems()) {
                    VideoPlayListItem playListItem = new VideoPlayListItem();
                    playListItem.title = item.data.getString("name");
                    playListItem.videoUri = item.data.getString("uri");
                    playListItem.duration = item.data.getString("duration");
                    playList.add(playListItem);
                }
                VideoLoader.playVideos(getActivity(), playList, pos);
            }

            @Override
            public void onItemLongClick(View view, JSONObject data, int pos) {
                ActivityHost activity = getActivity();
                Uri videoUri = Uri.parse(data.getString("uri"));
                // The menu comes from a one-element list holding the localized Delete label,
                // converted to a String array for the dialog.
                List items = ObjectLists.wrapList(activity.getString(R.string.Delete));
                DialogUtils.showOptions(activity, null, (String[]) items.toArray(new String[items.size()]), (which) -> {
                    onMenuItemChosen(activity, videoUri, which);
                });
            }

            @Override
            public void onChildClick(View view, JSONObject data, int pos) {
                if (view.getId() == R.id.favorite) {
                    FavoriteList favoriteList = new FavoriteList(MediaType.Video);
                    VideoDTO video = (VideoDTO) data.get("object");
                    // Toggles membership; only adding shows a toast, and reload redraws the icon
                    // on every row.
                    if (favoriteList.contains(video.uri)) {
                        favoriteList.removeItem(video.uri);
                    } else {
                        favoriteList.addVideo(video);
                        Toast.makeText(getActivity(), "add to favorite", Toast.LENGTH_SHORT).show();
                    }
                    reload();
                }
            }
        });
        reload();
    }

    public void sortField(View view) {
        // These names must match the cases in reload's switch.
        String[] sortFields = {"Name", "Date", "Size"};
        DialogUtils.showOptions(getActivity(), null, sortFields, (which) -> onSortFieldChosen(sortFields, which));
    }

    public void sortType(View view) {
        // An arrow at 90 degrees means Desc, so the tap stores Asc; any other rotation stores
        // Desc, so 270 becomes Desc and reload turns the arrow back to 90.
        KeyValueUtil.put("SortType", sortTypeView.getRotation() == 90 ? "Asc" : "Desc");
        reload();
    }
}
