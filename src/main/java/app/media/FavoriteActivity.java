/*
 * Shows the stored video favorites as a list, and lets the user play them or remove them from
 * favorites. reload rebuilds every row from a fresh FavoriteList. Each row holds the video's JSON
 * fields plus the VideoDTO itself under "object". Clicking a row turns all rows into a playlist
 * that starts at the clicked position. Clicking a row's favorite icon removes that video from the
 * favorites and reloads.
 */
package app.media;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.juicer.view.JListView;
import com.jalriro.player.dto.VideoPlayListItem;
import com.jalriro.common.proxy.ProxyDelegate;
import com.jalriro.tplayer.R;
import com.jalriro.tplayer.dto.VideoDTO;
import com.jalriro.tplayer.enums.MediaType;

import storage.FavoriteList;
import storage.VideoLoader;

import app.core.BaseActivity;

import java.util.LinkedList;
import java.util.List;

public final class FavoriteActivity extends BaseActivity {
    private JListView list;

    /**
     * Clears and refills the adapter, then notifies it once after all rows have been added.
     */
    private void reload() {
        FavoriteList favoriteList = new FavoriteList(MediaType.Video);
        list.getAdapter().clear(false);
        favoriteList.getVideos().forEach(video -> addItem(video));
        list.getAdapter().notifyDataSetChanged();
    }

    private void addItem(VideoDTO video) {
        // The JSON round trip copies the DTO's serialized fields into a map, so rows can read
        // "name", "uri" and "duration"; the DTO is kept under "object" so onChildClick can cast it
        // back.
        JSONObject data = JSON.parseObject(JSON.toJSONString(video));
        data.put("object", video);
        list.addItem(data, R.layout.favorite_item, false);
    }

    public static void launch(Context context) {
        context.startActivity(ProxyDelegate.createIntent(context, FavoriteActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorite);
        list = getView(R.id.list, JListView.class);
        list.setEmptyView(getView(R.id.emptyView));
        list.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject data, int pos) {
                // Built from every row in adapter order, so pos points to the same video in the
                // playlist as in the list.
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
            public void onChildClick(View view, JSONObject data, int pos) {
                if (view.getId() == R.id.favorite) {
                    // Removes the video by uri, then reload reads the favorites again so the
                    // removed row disappears.
                    new FavoriteList(MediaType.Video).removeItem(((VideoDTO) data.get("object")).uri);
                    reload();
                }
            }
        });
        reload();
    }
}
