/*
 * Handles a pick in the multi-player's video list dialog. It closes the dialog, builds a reduced
 * VideoPlayerView for the chosen URI, and adds it to the activity's container and player list. The
 * player's close listener reverses this: it removes the view through MediaItemUtils and, once
 * removal completes, releases the player and drops it from the list. The empty-state view is
 * hidden when a player is added and shown again when the last one closes.
 */
package app.media;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.juicer.view.JListView;
import com.jalriro.player.ControlType;
import com.jalriro.player.VideoPlayerSetting;
import com.jalriro.player.VideoPlayerView;
import com.jalriro.player.dto.VideoPlayListItem;
import com.jalriro.tplayer.R;

import app.util.DialogUtils;
import app.util.MediaItemUtils;
import storage.AppPreferences;

import java.util.LinkedList;
import java.util.List;

class VideoItemListener extends JListView.OnListClickListener {
    /**
     * The activity and dialog are held for the listener's lifetime, and the activity's container
     * and player list are reached through its static accessors.
     */
    final MultiPlayerActivity activity;
    final Dialog dialog;

    VideoItemListener(MultiPlayerActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(View view, JSONObject itemData, int position) {
        DialogUtils.dismiss(dialog);
        final VideoPlayerView player = new VideoPlayerView(activity.getActivity(), null);
        // Hides controls that don't suit a shared screen: A-B repeat, full screen,
        // picture-in-picture, playlist and cast.
        player.setControlVisible(ControlType.ABRepeat, false);
        player.setControlVisible(ControlType.FullScreen, false);
        player.setControlVisible(ControlType.PictureInPicture, false);
        player.setControlVisible(ControlType.PlayList, false);
        player.setControlVisible(ControlType.Cast, false);
        player.setOnCloseListener(() -> closePlayer(player));
        // Zero height with weight 1 gives each player the same share of the container's height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0F);
        MultiPlayerActivity.getContainer(activity).addView(player, params);

        List<VideoPlayListItem> playList = new LinkedList<>();
        VideoPlayListItem item = new VideoPlayListItem();
        // Builds a one-item playlist from the entry's "uri" field, taken from the VideoDTO
        // serialized in showPlaylistDialog.
        item.videoUri = itemData.getString("uri");
        playList.add(item);
        VideoPlayerSetting setting = VideoPlayerSetting.getDefault();
        setting.subtitleFontSize = AppPreferences.getSubtitleFontSize();
        setting.subtitleBackgroundTransparency = AppPreferences.getSubtitleTransparency();
        // Starts at item 0 from position 0, with subtitle font size and background transparency
        // taken from the app's preferences.
        player.setPlaylist(playList, 0, 0L, setting);

        activity.getView(R.id.emptyView).setVisibility(View.GONE);
        MultiPlayerActivity.getVideoPlayers(activity).add(player);
    }

    private void closePlayer(VideoPlayerView player) {
        // Release and list removal run in the callback after MediaItemUtils removes the view, not
        // immediately.
        MediaItemUtils.removeView(MultiPlayerActivity.getContainer(activity), player, () -> {
            removePlayer(player);
        });
    }

    private void removePlayer(VideoPlayerView player) {
        player.release();
        MultiPlayerActivity.getVideoPlayers(activity).remove(player);
        // The empty view comes back only when no players remain in the list.
        activity.getView(R.id.emptyView).setVisibility(MultiPlayerActivity.getVideoPlayers(activity).isEmpty() ? View.VISIBLE : View.GONE);
    }
}
