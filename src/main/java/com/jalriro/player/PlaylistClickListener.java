package com.jalriro.player;

import android.view.View;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.juicer.view.JListView;

/**
 * A tap on a playlist row plays that item; rows are in the player's item order.
 */
class PlaylistClickListener extends JListView.OnListClickListener {

    final VideoPlayerView owner;

    PlaylistClickListener(VideoPlayerView owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(View view, JSONObject data, int position) {
        // The row position is used as the player's media item index, so rows must stay in playlist
        // order.
        owner.getPlayer().seekToDefaultPosition(position);
    }
}
