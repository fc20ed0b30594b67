/*
 * Tests the video list screens against MediaStoreStandIn, which is installed for each test
 * instance and backs media queries with files under its root. openMovies goes from MainActivity's
 * folder grid into a folder holding two videos. The tests then check sorting and that the order is
 * kept, favorite toggling and deletion from a row, playing and removing from the favorites screen,
 * and the three-video limit of the multi-player. List screens are JListView inside ProxyActivity,
 * built from whatever intent the previous screen started.
 */
package app.media;

import static app.ui.MusicKit.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.jalriro.common.proxy.ProxyActivity;
import com.jalriro.juicer.view.JListView;
import com.jalriro.tplayer.R;
import com.jalriro.tplayer.dto.VideoDTO;
import com.jalriro.tplayer.enums.MediaType;
import com.jalriro.tplayer.main.MainActivity;

import app.player.ViewIds;
import app.run.MediaStoreStandIn;
import storage.FavoriteList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VideoScreensTest {

    /**
     * Installed when the instance is created, before any activity exists, so each test starts with
     * its own media.
     */
    private final MediaStoreStandIn media = MediaStoreStandIn.install();
    /**
     * A plain activity used only to catch the intents that static launchers start.
     */
    private final Activity host = Robolectric.setupActivity(Activity.class);

    private static JListView open(Intent intent) {
        return Robolectric.buildActivity(ProxyActivity.class, intent).setup().get().findViewById(R.id.list);
    }

    private static String names(JListView list) {
        StringBuilder names = new StringBuilder();
        // Names in adapter order, joined by single spaces; trim drops the trailing space.
        for (JListView.Item item : list.getAdapter().getItems()) names.append(item.data.getString("name")).append(' ');
        return names.toString().trim();
    }

    private static View row(AdapterView<?> list, int position, int child) {
        // A null convertView makes the adapter build a fresh row, so the row reflects the item's
        // current state.
        return list.getAdapter().getView(position, null, list).findViewById(child);
    }

    private static void pick(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        // Runs the work queued by the item click before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JListView openMovies() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AdapterView<?> grid = main.findViewById(R.id.grid);
        // The grid fills asynchronously with two folders; position 1 is the one opened as the
        // movie list.
        idleUntil(() -> grid.getCount() == 2);
        grid.performItemClick(null, 1, 1);
        JListView list = open(shadowOf(main).getNextStartedActivity());
        idleUntil(() -> list.getCount() == 2);
        return list;
    }

    @Test
    public void albumListSortsAndKeepsTheOrder() {
        JListView list = openMovies();
        ((View) list.getParent()).findViewById(R.id.sortField).performClick();
        // After the first sort field is chosen, Big_Bunny comes first; clicking sortType reverses
        // the order.
        pick(0);
        idleUntil(() -> names(list).equals("Big_Bunny.mp4 Apple_Tour.mp4"));
        ((View) list.getParent()).findViewById(R.id.sortType).performClick();
        idleUntil(() -> names(list).equals("Apple_Tour.mp4 Big_Bunny.mp4"));

        // Reopening with the same intent shows the reversed order again, so the sort choice
        // outlives the screen.
        JListView again = open(((Activity) list.getContext()).getIntent());
        idleUntil(() -> names(again).equals("Apple_Tour.mp4 Big_Bunny.mp4"));
    }

    @Test
    public void rowFavoriteToggleAndDelete() {
        JListView list = openMovies();
        String uri = list.getAdapter().getItems().get(0).data.getString("uri");
        // The first click adds the video; the icon is redrawn asynchronously, so the test waits
        // for it.
        row(list, 0, R.id.favorite).performClick();
        assertEquals("add to favorite", ShadowToast.getTextOfLatestToast());
        idleUntil(() -> shadowOf(((ImageView) row(list, 0, R.id.favorite)).getDrawable()).getCreatedFromResId() == R.drawable.icon_favorite_filling);
        assertTrue(new FavoriteList(MediaType.Video).contains(uri));
        row(list, 0, R.id.favorite).performClick();
        // A second click removes the video from the favorite list.
        assertFalse(new FavoriteList(MediaType.Video).contains(uri));

        String name = list.getAdapter().getItems().get(0).data.getString("name");
        // A long press opens the row's action dialog; item 0 leads to a confirmation, and its
        // positive button deletes the file.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        pick(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The file is already gone from the media root, while the list refreshes later.
        assertFalse(new File(media.getRoot(), "Movies/" + name).exists());
        idleUntil(() -> list.getCount() == 1 && !names(list).contains(name));
        assertEquals("delete success", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void favoritesPlayAndRemove() {
        VideoDTO video = new VideoDTO();
        video.name = "Holiday.mp4";
        video.uri = "content://media/external/video/media/1";
        // The favorite is stored directly before the screen launches, so the screen must read it
        // from FavoriteList.
        new FavoriteList(MediaType.Video).addVideo(video);
        FavoriteActivity.launch(host);
        JListView list = open(shadowOf(host).getNextStartedActivity());
        assertEquals("Holiday.mp4", names(list));

        list.performItemClick(null, 0, 0);
        Intent play = shadowOf((Activity) list.getContext()).getNextStartedActivity();
        // Playing a row passes the list as text in the playList extra, which includes the video's
        // URI.
        assertTrue(play.getStringExtra("playList").contains(video.uri));

        row(list, 0, R.id.favorite).performClick();
        // Removing the only favorite empties the list and shows the empty view.
        assertEquals(0, list.getCount());
        assertTrue(((View) list.getParent()).findViewById(R.id.emptyView).isShown());
    }

    @Test
    public void multiScreenTakesThreeVideosAndClosesOne() {
        MultiPlayerActivity.start(host);
        Activity screen = Robolectric.buildActivity(ProxyActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        ViewGroup players = screen.findViewById(R.id.videoContainer);
        for (int i = 0; i < 3; i++) {
            screen.findViewById(R.id.addVideo).performClick();
            // The picker dialog can appear after its list loads, so the test waits until it is
            // showing.
            idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            AdapterView<?> rows = ShadowDialog.getLatestDialog().findViewById(R.id.playList);
            assertEquals(3, rows.getCount());
            // Each pass picks a different row, so three different videos are added.
            rows.performItemClick(null, i, i);
        }
        assertEquals(3, players.getChildCount());
        assertFalse(screen.findViewById(R.id.emptyView).isShown());
        // the multi-screen player hides the controls that would leave its slot
        View player = players.getChildAt(0);
        for (int id : new int[]{ViewIds.abRepeat, ViewIds.fullScreen, ViewIds.pictureInPicture, ViewIds.playList, ViewIds.cast}) {
            assertEquals(View.GONE, player.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, player.findViewById(ViewIds.volumeButton).getVisibility());

        screen.findViewById(R.id.addVideo).performClick();
        // A fourth add is refused with a toast, and no player is created.
        assertEquals("play up to 3 videos", ShadowToast.getTextOfLatestToast());
        player.findViewById(ViewIds.closeButton).performClick();
        // The close button removes only the player it belongs to.
        assertEquals(2, players.getChildCount());
    }
}
