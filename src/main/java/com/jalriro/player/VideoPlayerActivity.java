/*
 * Hosts a VideoPlayerView and feeds it a playlist taken from the launching intent. Callers use
 * launch, which passes the list as JSON with a start index and a setting. A data URI or shared
 * text instead yields a one-item list with the default setting. onPause, onStop and onDestroy
 * pause, finish or release the player according to picture-in-picture mode and the backgroundPlay
 * setting.
 */
package com.jalriro.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.alibaba.fastjson2.JSON;
import com.jalriro.player.dto.VideoPlayListItem;

import app.player.LayoutIds;
import app.player.ViewIds;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import app.activity.ActivityHelper;
import app.activity.ActivityHost;

public class VideoPlayerActivity extends ActivityHost {

    private VideoPlayerView playerView;
    private VideoPlayerSetting playerSetting;

    private static void prependFileScheme(VideoPlayListItem item) {
        if (item.videoUri.startsWith("/")) {
            item.videoUri = "file://" + item.videoUri;
        }
    }

    public static void launch(Context context, List<VideoPlayListItem> playlist, int playIndex, VideoPlayerSetting playerSetting) {

        // This rewrites the caller's own list items before they are serialized.
        playlist.forEach(VideoPlayerActivity::prependFileScheme);

        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra("playList", JSON.toJSONString(playlist));
        intent.putExtra("playListIndex", playIndex);
        // The setting travels as a Serializable extra and is read back in onCreate and
        // onNewIntent.
        intent.putExtra("setting", playerSetting);
        context.startActivity(intent);
    }

    private void loadFromIntent(Intent intent) {

        List<VideoPlayListItem> playList = new LinkedList<>();
        int playIndex = 0;

        // A view intent's data URI comes first, then the EXTRA_TEXT of a share; the JSON playlist
        // is read only when both are absent.
        Uri uri = intent.getData();
        if (uri == null) {
            try {
                String videoUrl = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (StringUtils.isNotEmpty(videoUrl)) {
                    uri = Uri.parse(videoUrl);
                }
            } catch (Exception e) {
                // A URL that fails to parse closes the activity.
                Toast.makeText(this, "error video url", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }
        if (uri != null) {
            VideoPlayListItem item = new VideoPlayListItem();
            item.videoUri = uri.toString();
            playList.add(item);
            // A single URI always plays with the default setting, replacing any setting read
            // before.
            playerSetting = VideoPlayerSetting.getDefault();
        }
        else {
            String playListJson = intent.getStringExtra("playList");
            if (StringUtils.isNotEmpty(playListJson)) {
                playIndex = intent.getIntExtra("playListIndex", 0);
                playList = JSON.parseArray(playListJson, VideoPlayListItem.class);
            }
        }

        // An intent with nothing to play leaves the view as it was.
        if (playList.isEmpty()) {
            return;
        }

        playerView.setPlaylist(playList, playIndex, 0, playerSetting);
    }

    @Override
    public void onBackPressed() {
        // The view handles back first; the activity closes only when the view returns false.
        if (!playerView.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityHelper.of(this).init();

        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityVideoPlayer);

        playerView = findViewById(ViewIds.videoPlayerView);

        // Read before loadFromIntent, which hands playerSetting to the view.
        playerSetting = (VideoPlayerSetting) getIntent().getSerializableExtra("setting");
        if (playerSetting == null) {
            playerSetting = VideoPlayerSetting.getDefault();
        }

        loadFromIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Nulling the view makes onNewIntent and onPause skip it afterward.
        if (playerView != null) {
            playerView.release();
            playerView = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (playerView != null) {
            // A new launch brings its own setting, read as in onCreate.
            VideoPlayerSetting setting = (VideoPlayerSetting) intent.getSerializableExtra("setting");
            playerSetting = setting != null ? setting : VideoPlayerSetting.getDefault();
            loadFromIntent(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (isInPictureInPictureMode()) {
            return;
        }

        // With backgroundPlay set, playback continues while the activity is paused.
        if (playerSetting.backgroundPlay) {
            return;
        }

        if (playerView != null && playerView.getPlayer() != null) {
            playerView.getPlayer().pause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A stop while in picture-in-picture finishes the activity instead of keeping it in the
        // background.
        if (isInPictureInPictureMode()) {
            finish();
        }
    }
}
