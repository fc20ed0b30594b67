/*
 * Drives the video player screen under Robolectric. Each test launches VideoPlayerActivity from a
 * host activity or from a raw intent, then idles the main looper until the ExoPlayer reaches the
 * wanted state. It then works the screen's buttons, dialogs and touch gestures and checks the
 * player, the views and the system services. The helpers share the controller, activity and player
 * fields, so start must run before click, touch or any player check. tearDown closes whatever
 * controller the test left open and drops any premium purchase a test granted. Media comes from
 * files under src/test/resources/media, named by folder and file.
 */
package com.jalriro.player;

import static app.gesture.GestureKitTest.event;
import static app.ui.MusicKit.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SeekParameters;
import com.jalriro.player.dto.VideoPlayListItem;
import com.jalriro.tplayer.R;

import app.core.PremiumHelper;
import app.player.IconIds;
import app.player.ViewIds;
import billing.PlayBilling;
import storage.AppPreferences;
import storage.VideoLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    /**
     * The application context, used to reach the audio and notification system services.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Host activity that launch and VideoLoader start the player from; Robolectric records each
     * started intent on it, and getNextStartedActivity hands that intent to start.
     */
    private final Activity host = Robolectric.setupActivity(Activity.class);
    private ActivityController<VideoPlayerActivity> controller;
    private VideoPlayerActivity activity;
    /**
     * Re-read after each start and after newIntent, so checks go to the player the view holds at
     * that moment.
     */
    private ExoPlayer player;

    @After
    public void tearDown() {
        // The purchase is reset so a premium grant from one test does not carry into the next; the
        // controller is then taken through pause, stop and destroy.
        PlayBilling.setPurchasedForTest(PremiumHelper.PRODUCT_ID, false);
        controller.pause().stop().destroy();
    }

    /**
     * Builds one playlist item per relative name, with videoUri set to the absolute path of that
     * file under src/test/resources/media, keeping the order of names.
     */
    private static List<VideoPlayListItem> items(String... names) {
        List<VideoPlayListItem> list = new ArrayList<>();
        for (String name : names) {
            VideoPlayListItem item = new VideoPlayListItem();
            item.videoUri = new File("src/test/resources/media/" + name).getAbsolutePath();
            list.add(item);
        }
        return list;
    }

    private void start(Intent intent) {
        // setup runs create, start and resume, so the views and the player exist when the lookup
        // below runs.
        controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        activity = controller.get();
        player = ((VideoPlayerView) activity.findViewById(ViewIds.videoPlayerView)).getPlayer();
    }

    private void play(String... names) {
        // Starts at the last name: for three names the start index is 2, as if the third row had
        // been tapped.
        VideoPlayerActivity.launch(host, items(names), names.length - 1, VideoPlayerSetting.getDefault());
        start(shadowOf(host).getNextStartedActivity());
        // Blocks until playback has begun, so later checks see a loaded player.
        idleUntil(() -> player.isPlaying());
    }

    private View click(int id) {
        View view = activity.findViewById(id);
        // Fails the test if the view has no click listener; idling the main looper afterwards lets
        // posted work such as toasts and icon changes finish before the caller checks.
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private static int icon(View button) {
        // Gives the resource id the button's current drawable was created from, so icon changes
        // can be compared with IconIds values.
        return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
    }

    private void touch(int action, float... xy) {
        // xy holds x,y pairs, one pair per pointer, passed on to build a single MotionEvent for
        // the player view.
        activity.findViewById(ViewIds.playerView).dispatchTouchEvent(event(0, action, xy));
    }

    @Test
    public void playsTheListFromTheTappedRowWithItsControls() {
        play("Movies/Big_Bunny.mp4", "Camera/Holiday.mp4", "Movies/Apple_Tour.mp4");
        assertEquals(3, player.getMediaItemCount());
        // Index 2 is the third item, the one play starts at.
        assertEquals(2, player.getCurrentMediaItemIndex());
        click(R.id.exo_play_pause);
        assertFalse(player.getPlayWhenReady());
        click(ViewIds.previousButton);
        // Two steps back from index 2 reach index 0.
        click(ViewIds.previousButton);
        assertEquals(0, player.getCurrentMediaItemIndex());
        click(ViewIds.nextButton);
        assertEquals(1, player.getCurrentMediaItemIndex());
        click(ViewIds.shuffleButton);
        assertTrue(player.getShuffleModeEnabled());
        assertEquals("shuffle mode on", ShadowToast.getTextOfLatestToast());

        // repeat cycles off -> all -> one -> off
        int[] modes = {Player.REPEAT_MODE_ALL, Player.REPEAT_MODE_ONE, Player.REPEAT_MODE_OFF};
        int[] icons = {IconIds.repeatAll, IconIds.repeatOne, IconIds.repeatOff};
        // Each click advances one step, and the button's icon and the player's repeat mode must
        // change together.
        for (int i = 0; i < 3; i++) {
            assertEquals(icons[i], icon(click(ViewIds.repeatButton)));
            assertEquals(modes[i], player.getRepeatMode());
        }

        // Muting drops the volume to 0 and swaps the icon; the second click brings back the
        // volume-on icon.
        assertEquals(IconIds.volumeOff, icon(click(ViewIds.volumeButton)));
        assertEquals(0f, player.getVolume(), 0f);
        assertEquals(IconIds.volumeOn, icon(click(ViewIds.volumeButton)));

        // Three clicks step the scale mode through fill and crop and back to fit.
        assertEquals(IconIds.scaleFill, icon(click(ViewIds.fitButton)));
        assertEquals(IconIds.scaleCrop, icon(click(ViewIds.fitButton)));
        assertEquals(IconIds.scaleFit, icon(click(ViewIds.fitButton)));

        click(ViewIds.playlistButton);
        // The playlist dialog lists all three items; clicking row 2 switches the player to index
        // 2.
        ListView rows = ShadowDialog.getLatestDialog().findViewById(ViewIds.playlistView);
        assertEquals(3, rows.getCount());
        rows.performItemClick(null, 2, 2);
        assertEquals(2, player.getCurrentMediaItemIndex());

        // Showing the panel makes controlsPanel visible; hiding it leaves controlsBar visible.
        click(ViewIds.showPanelButton);
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.controlsPanel).getVisibility());
        click(ViewIds.hidePanelButton);
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.controlsBar).getVisibility());

        // Fullscreen asks for sensor landscape and sets the layout-fullscreen system UI flag; back
        // then asks for sensor portrait.
        click(ViewIds.fullscreenButton);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0);
        activity.onBackPressed();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());

        // The sample has one audio track; choosing it records one track selection override on the
        // player.
        click(ViewIds.audioButton);
        ListView tracks = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(1, tracks.getCount());
        tracks.performItemClick(null, 0, 0);
        assertEquals(1, player.getTrackSelectionParameters().overrides.size());

        // a new launch into the running player brings its own setting
        VideoPlayerSetting setting = VideoPlayerSetting.getDefault();
        setting.repeatMode = Player.REPEAT_MODE_ONE;
        VideoPlayerActivity.launch(host, items("Camera/Holiday.mp4"), 0, setting);
        // newIntent delivers the second launch to the same activity, and that launch's repeat mode
        // one must reach the player.
        controller.newIntent(shadowOf(host).getNextStartedActivity());
        player = ((VideoPlayerView) activity.findViewById(ViewIds.videoPlayerView)).getPlayer();
        assertEquals(Player.REPEAT_MODE_ONE, player.getRepeatMode());
    }

    @Test
    public void speedDialogMapsTenthsAndNeverReachesZero() {
        play("Movies/Apple_Tour.mp4");
        // With a single item the playlist button is hidden.
        assertEquals(View.GONE, activity.findViewById(ViewIds.playlistButton).getVisibility());
        click(ViewIds.speedText);
        SeekBar seekBar = ShadowDialog.getLatestDialog().findViewById(ViewIds.speedSeekBar);
        seekBar.setProgress(15);
        assertEquals(1.5f, player.getPlaybackParameters().speed, 0f);
        assertEquals("1.5x", ((TextView) activity.findViewById(ViewIds.speedText)).getText().toString());
        seekBar.setProgress(0);
        assertEquals(0.1f, player.getPlaybackParameters().speed, 0f);
        ShadowDialog.getLatestDialog().findViewById(ViewIds.speedResetButton).performClick();
        assertEquals(1f, player.getPlaybackParameters().speed, 0f);
    }

    @Test
    public void abRepeatKeepsPlaybackBetweenItsPoints() {
        play("Movies/Apple_Tour.mp4");
        // the samples have one sync frame, so seeks are made exact to place the points
        player.setSeekParameters(SeekParameters.EXACT);
        // Paused so the position stays where each seek puts it.
        player.pause();
        // The floating button opens the A-B controls; pressing start before any point is set is
        // refused with a toast.
        click(ViewIds.floatingButton);
        click(ViewIds.start);
        assertEquals("end point cannot be less than start point", ShadowToast.getTextOfLatestToast());
        player.seekTo(1500);
        // The end point is taken from the current 1500 ms and shown in whole seconds as 00:00:01.
        assertEquals("00:00:01", ((TextView) click(ViewIds.endPoint)).getText().toString());
        player.seekTo(500);
        click(ViewIds.startPoint);
        click(ViewIds.start);
        // Once the loop runs, its start button is no longer shown.
        assertFalse(activity.findViewById(ViewIds.start).isShown());
        // A seek past the end, to 2500 ms, is pulled back to the start point at 500 ms, and so is
        // a seek before the start, to 100 ms.
        player.seekTo(2500);
        idleUntil(() -> player.getCurrentPosition() == 500);
        player.seekTo(100);
        idleUntil(() -> player.getCurrentPosition() == 500);
    }

    @Test
    public void gesturesSeekLightVolumeAndZoom() {
        play("Movies/Apple_Tour.mp4");
        player.pause();
        // a tap does not resume a paused video
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        touch(MotionEvent.ACTION_UP, 100, 200);
        assertFalse(player.getPlayWhenReady());

        // horizontal drag: one second per 3 dp (mdpi: 1 px = 1 dp); over a local file each move
        // seeks, even while the one before still buffers, and a paused video stays paused
        player.setSeekParameters(SeekParameters.EXACT);
        // Worked case: moving 24 px right of the down point gives 8 seconds, shown as +8; moving
        // to 97, 3 px left, gives -1; the release then seeks 1500 - 1000 = 500 ms.
        player.seekTo(1500);
        // The drag starts only once the first seek has finished.
        idleUntil(() -> player.getPlaybackState() == Player.STATE_READY);
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        touch(MotionEvent.ACTION_MOVE, 124, 200);
        assertEquals("+8", ((TextView) activity.findViewById(ViewIds.seekText)).getText().toString());
        touch(MotionEvent.ACTION_MOVE, 97, 200);
        assertEquals("-1", ((TextView) activity.findViewById(ViewIds.seekText)).getText().toString());
        touch(MotionEvent.ACTION_UP, 97, 200);
        assertEquals(500, player.getCurrentPosition());
        assertFalse(player.getPlayWhenReady());
        // While playing, a drag clears playWhenReady for its length and the release sets it again.
        player.play();
        idleUntil(() -> player.isPlaying());
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        touch(MotionEvent.ACTION_MOVE, 124, 200);
        assertFalse(player.getPlayWhenReady());
        touch(MotionEvent.ACTION_UP, 124, 200);
        assertTrue(player.getPlayWhenReady());

        // A vertical drag at x 60 changes brightness: 50 px upward adds 25 to the progress, and
        // the window's screenBrightness follows as progress over 255.
        ProgressBar light = activity.findViewById(ViewIds.brightnessProgress);
        touch(MotionEvent.ACTION_DOWN, 60, 250);
        int before = light.getProgress();
        touch(MotionEvent.ACTION_MOVE, 60, 200);
        assertEquals(before + 25, light.getProgress());
        assertEquals(light.getProgress() / 255f, activity.getWindow().getAttributes().screenBrightness, 0.01f);
        touch(MotionEvent.ACTION_UP, 60, 200);

        // A vertical drag at x 260 moving 100 px upward raises the music stream volume by 5 steps.
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        touch(MotionEvent.ACTION_DOWN, 260, 300);
        touch(MotionEvent.ACTION_MOVE, 260, 200);
        assertEquals(volume + 5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Pinch: the second pointer goes down 100 px from the first and then moves to 150 px from
        // it, so the zoom view scales by 150 / 100 = 1.5.
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 200, 200);
        touch(MotionEvent.ACTION_MOVE, 100, 200, 250, 200);
        assertEquals(1.5f, activity.findViewById(ViewIds.zoomView).getScaleX(), 0.001f);
    }

    @Test
    public void pipOnlyForPremiumAndBackgroundPlayNotifies() {
        // With background play on, the player posts notification 1000 with Pause as its second
        // action and Close as its fourth, and pausing the activity leaves playWhenReady set.
        AppPreferences.setBackgroundPlaying(true);
        VideoLoader.playVideos(host, items("Movies/Big_Bunny.mp4", "Movies/Apple_Tour.mp4"), 0);
        start(shadowOf(host).getNextStartedActivity());
        // Without the premium purchase the PiP button is hidden.
        assertEquals(View.GONE, activity.findViewById(ViewIds.pipButton).getVisibility());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        idleUntil(() -> shadowOf(manager).getNotification(1000) != null && player.isPlaying());
        Notification.Action[] actions = shadowOf(manager).getNotification(1000).actions;
        assertEquals("Pause", actions[1].title.toString());
        assertEquals("Close", actions[3].title.toString());
        controller.pause();
        assertTrue(player.getPlayWhenReady());
        // Closed here because the next start replaces the controller field, and tearDown only
        // closes the last one.
        controller.stop().destroy();

        // a video opened from another app gets no PiP either
        Uri file = Uri.fromFile(new File(items("Movies/Big_Bunny.mp4").get(0).videoUri));
        start(new Intent(Intent.ACTION_VIEW, file, app, VideoPlayerActivity.class));
        assertEquals(View.GONE, activity.findViewById(ViewIds.pipButton).getVisibility());
        controller.pause().stop().destroy();

        // Both the purchase and the PiP system feature are set before the launch whose button
        // enters PiP mode.
        PlayBilling.setPurchasedForTest(PremiumHelper.PRODUCT_ID, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        VideoLoader.playVideos(host, items("Movies/Big_Bunny.mp4"), 0);
        start(shadowOf(host).getNextStartedActivity());
        click(ViewIds.pipButton);
        assertTrue(activity.isInPictureInPictureMode());
    }

    @Test
    public void viewAndSendIntentsPlayTheirUri() {
        Uri file = Uri.fromFile(new File(items("Camera/Holiday.mp4").get(0).videoUri));
        // An ACTION_VIEW intent plays its data uri.
        start(new Intent(Intent.ACTION_VIEW, file, app, VideoPlayerActivity.class));
        assertEquals(file, player.getCurrentMediaItem().localConfiguration.uri);
        controller.pause().stop().destroy();

        Intent send = new Intent(app, VideoPlayerActivity.class).setAction(Intent.ACTION_SEND);
        // ACTION_SEND carries the same uri as text in EXTRA_TEXT.
        start(send.putExtra(Intent.EXTRA_TEXT, file.toString()));
        assertEquals(file, player.getCurrentMediaItem().localConfiguration.uri);
        controller.pause().stop().destroy();

        // nothing to play: the screen stays empty and pausing it does not fail
        start(send.putExtra(Intent.EXTRA_TEXT, ""));
        // With empty text the view holds no player, so start reads null; tearDown still runs on
        // this controller.
        assertNull(player);
    }
}
