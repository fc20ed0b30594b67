/*
 * Shows up to three video players stacked in one vertical container. addVideo loads the device's
 * video list through VideoLoader and shows it in a narrow picker dialog. A click on a list entry
 * goes to VideoItemListener, which builds a player, adds it to the container and records it in the
 * videoPlayers list through the static accessors. The lifecycle methods then walk that same list,
 * pausing every player on pause and releasing every player on destroy.
 */
package app.media;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.fastjson2.JSON;
import com.jalriro.common.proxy.ProxyDelegate;
import com.jalriro.juicer.view.JListView;
import com.jalriro.player.VideoPlayerView;
import com.jalriro.tplayer.R;
import com.jalriro.tplayer.dto.VideoDTO;

import app.core.BaseActivity;
import app.util.DensityUtil;
import app.util.DialogUtils;
import storage.VideoLoader;

import java.util.LinkedList;
import java.util.List;

public final class MultiPlayerActivity extends BaseActivity {

    /**
     * Parent view for the players; VideoItemListener appends each new player here.
     */
    private LinearLayout container;
    /**
     * Players currently on screen. The limit check in addVideo and the pause and release loops
     * read it, and VideoItemListener adds and removes entries.
     */
    private List<VideoPlayerView> videoPlayers = new LinkedList<>();

    /**
     * Package-level accessors let VideoItemListener, a separate class, reach the private container
     * and player list.
     */
    static LinearLayout getContainer(MultiPlayerActivity activity) {
        return activity.container;
    }

    static List<VideoPlayerView> getVideoPlayers(MultiPlayerActivity activity) {
        return activity.videoPlayers;
    }

    public static void start(Context context) {
        Intent intent = ProxyDelegate.createIntent(context, MultiPlayerActivity.class);
        context.startActivity(intent);
    }

    /**
     * Click handler that refuses once three players are in the list. Otherwise it loads the video
     * list with a default query and opens the picker with the result.
     */
    public void addVideo(View view) {
        if (videoPlayers.size() >= 3) {
            Toast.makeText(getActivity(), "play up to 3 videos", Toast.LENGTH_SHORT).show();
            return;
        }
        VideoLoader.VideoQuery query = new VideoLoader.VideoQuery();
        VideoLoader.loadVideoList(getActivity(), query, videos -> showPlaylistDialog(videos));
    }

    /**
     * Each VideoDTO is turned into a JSON string and parsed back to a JSONObject because
     * JListView.addItem takes JSON data. Entries are added with a false flag and the adapter is
     * refreshed once after the loop.
     */
    private void showPlaylistDialog(List<VideoDTO> videos) {
        Dialog dialog = DialogUtils.createDialog(getActivity(), R.layout.multi_player_list);
        dialog.setCancelable(true);
        // The dialog is fixed at 150dp wide, converted to pixels, and fills the window's height.
        dialog.getWindow().setLayout(DensityUtil.dpToPx(getActivity(), 150.0F), LinearLayout.LayoutParams.MATCH_PARENT);

        View rootView = dialog.getWindow().getDecorView().getRootView();
        JListView playList = rootView.findViewById(R.id.playList);
        for (VideoDTO dto : videos) {
            playList.addItem(JSON.parseObject(JSON.toJSONString(dto)), R.layout.multi_player_list_item, false);
        }
        playList.getAdapter().notifyDataSetChanged();
        playList.setOnListClickListener(new VideoItemListener(this, dialog));
        DialogUtils.show(dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multi_player);
        getActivity().getWindow().setStatusBarColor(getActivity().getColor(R.color.main_sub_bg));
        container = getView(R.id.videoContainer, LinearLayout.class);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases every player still in the list when the activity goes away.
        videoPlayers.forEach(player -> releaseView(player));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the underlying player of each view so no video keeps playing while the screen is
        // in the background.
        videoPlayers.forEach(player -> pausePlayer(player));
    }

    private static void releaseView(VideoPlayerView player) {
        player.release();
    }

    private static void pausePlayer(VideoPlayerView player) {
        player.getPlayer().pause();
    }
}
