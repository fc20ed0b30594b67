/*
 * Shows the device's videos grouped into albums in a grid and opens the video list of a tapped
 * album. When the view is created, the grid is first redrawn from a JSON snapshot stored under
 * "AlbumSnapshot". On every onResume, VideoLoader is asked for the current video list. saveAlbums
 * then regroups that list, redraws the grid and overwrites the snapshot, so the cached grid is
 * replaced once loading finishes.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.widget.PriceItemView;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.juicer.view.JGridView;
import com.jalriro.tplayer.PlayerApplication;
import com.jalriro.tplayer.R;
import com.jalriro.tplayer.dto.AlbumDTO;
import com.jalriro.tplayer.dto.VideoDTO;

import app.media.VideoListActivity;

import storage.VideoLoader;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class AlbumFragment extends Fragment {
    private PriceItemView controlHelper;
    private JGridView gridView;

    // groups the videos by album and caches the result for the next start
    private void saveAlbums(List videoList) {
        // A TreeMap keeps albums ordered by name, so both the grid order and the key order of the
        // snapshot follow the album name rather than the load order.
        Map<String, AlbumDTO> albums = new TreeMap<>();
        for (Object item : videoList) {
            VideoDTO video = (VideoDTO) item;
            AlbumDTO record = albums.get(video.album);
            if (record == null) {
                record = new AlbumDTO();
                record.name = video.album;
                // The first video met for an album supplies its cover, so the cover depends on the
                // order the loader returns. For example, three videos in album "A" give one record
                // with videoCount 3 and the first video's uri as cover.
                record.cover = video.uri;
                record.videoCount = 1;
                albums.put(record.name, record);
            } else {
                record.videoCount++;
            }
        }
        // The snapshot is the whole map serialized with album names as keys; onCreateView reads it
        // back key by key.
        showAlbums(albums);
        KeyValueUtil.put("AlbumSnapshot", JSON.toJSONString(albums));
    }

    public static AlbumFragment newInstance() {
        AlbumFragment fragment = new AlbumFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private void showAlbums(Map<String, AlbumDTO> albums) {
        // The grid is emptied and refilled, and the adapter is notified once after the whole batch
        // is added.
        gridView.getAdapter().clear(false);
        for (String key : albums.keySet()) {
            AlbumDTO album = albums.get(key);
            // Round-tripping through a JSON string turns the AlbumDTO into a JSONObject whose
            // keys, such as "name", are what the item layout and the click listener read.
            JSONObject data = JSON.parseObject(JSON.toJSONString(album));
            gridView.addItem(data, R.layout.main_video_item, false);
        }
        gridView.getAdapter().notifyDataSetChanged();
    }

    public void loadAlbums() {
        // The callback receives the loaded list, and saveAlbums casts each of its elements to
        // VideoDTO.
        VideoLoader.loadVideoList(getActivity(), new VideoLoader.VideoQuery(), videos -> saveAlbums(videos));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        controlHelper = new PriceItemView(inflater.getContext(), R.layout.main_video);
        controlHelper.setEventTarget(this);

        gridView = controlHelper.findView(R.id.grid, JGridView.class);
        gridView.setOnGridClickListener(new JGridView.OnGridClickListener() {
            @Override
            public void onItemClick(View itemView, JSONObject data, int pos) {
                // The album name stored in the item data chooses which videos the list screen
                // opens with.
                VideoListActivity.launch(getActivity(), data.getString("name"));
            }
        });
        if (PlayerApplication.isTplayerPackage(getContext())) {
            controlHelper.findView(androidx.media.R.id.title, TextView.class).setText("TPlayer Video");
        }

        try {
            // A missing snapshot gives null and skips the restore. Any parse failure is caught and
            // printed, which leaves the grid empty until loadAlbums delivers.
            String snapshot = KeyValueUtil.getString("AlbumSnapshot", null);
            if (StringUtils.isNotEmpty(snapshot)) {
                JSONObject json = JSON.parseObject(snapshot);
                Map<String, AlbumDTO> albums = new TreeMap<>();
                for (String key : json.keySet()) {
                    // Each value is re-read from its own JSON text into an AlbumDTO, keyed by the
                    // same album name.
                    albums.put(key, JSON.parseObject(json.getString(key), AlbumDTO.class));
                }
                showAlbums(albums);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return controlHelper.getRootView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The albums are reloaded on every resume, so the grid reflects media changes made while
        // the fragment was away.
        loadAlbums();
    }
}
