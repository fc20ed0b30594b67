package app.media;

import static com.jalriro.player.VideoPlayerTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import com.jalriro.common.proxy.ProxyActivity;
import com.jalriro.juicer.view.JListView;
import com.jalriro.player.VideoPlayerActivity;
import com.jalriro.tplayer.R;
import com.jalriro.tplayer.dto.VideoDTO;
import com.jalriro.tplayer.enums.MediaType;
import com.jalriro.tplayer.main.MainActivity;

import app.player.ViewIds;
import app.run.MediaStoreStandIn;
import storage.FavoriteList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VideoScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MediaStoreStandIn media;

    @Before
    public void setUp() {
        media = MediaStoreStandIn.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO);
    }

    private static Activity open(Intent intent) {
        return Robolectric.buildActivity(ProxyActivity.class, intent).setup().get();
    }

    private static String names(JListView list) {
        StringBuilder names = new StringBuilder();
        for (JListView.Item item : list.getAdapter().getItems()) names.append(item.data.getString("name")).append(' ');
        return names.toString().trim();
    }

    private static View row(AdapterView<?> list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static void pick(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, which, which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Activity openMovies() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AdapterView<?> grid = main.findViewById(R.id.grid);
        idleUntil(() -> grid.getAdapter().getCount() == 2);
        assertEquals("Camera", ((TextView) row(grid, 0).findViewById(R.id.name)).getText().toString());
        grid.performItemClick(null, 1, 1);
        return open(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void albumListSortsAndKeepsTheOrder() {
        Activity screen = openMovies();
        JListView list = screen.findViewById(R.id.list);
        idleUntil(() -> list.getAdapter().getCount() == 2);
        screen.findViewById(R.id.sortField).performClick();
        pick(0);
        idleUntil(() -> names(list).equals("Big_Bunny.mp4 Apple_Tour.mp4"));
        screen.findViewById(R.id.sortType).performClick();
        idleUntil(() -> names(list).equals("Apple_Tour.mp4 Big_Bunny.mp4"));

        Activity again = open(screen.getIntent());
        JListView list2 = again.findViewById(R.id.list);
        idleUntil(() -> names(list2).equals("Apple_Tour.mp4 Big_Bunny.mp4"));
        assertEquals("Name", ((TextView) again.findViewById(R.id.sortField)).getText().toString());
    }

    @Test
    public void rowFavoriteToggleAndDelete() {
        Activity screen = openMovies();
        JListView list = screen.findViewById(R.id.list);
        idleUntil(() -> list.getAdapter().getCount() == 2);
        String uri = list.getAdapter().getItems().get(0).data.getString("uri");
        row(list, 0).findViewById(R.id.favorite).performClick();
        assertEquals("add to favorite", ShadowToast.getTextOfLatestToast());
        idleUntil(() -> new FavoriteList(MediaType.Video).contains(uri)
                && shadowOf(((ImageView) row(list, 0).findViewById(R.id.favorite)).getDrawable()).getCreatedFromResId() == R.drawable.icon_favorite_filling);
        row(list, 0).findViewById(R.id.favorite).performClick();
        idleUntil(() -> !new FavoriteList(MediaType.Video).contains(uri));

        String name = list.getAdapter().getItems().get(0).data.getString("name");
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
        pick(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(media.getRoot(), "Movies/" + name).exists());
        idleUntil(() -> list.getAdapter().getCount() == 1 && !names(list).contains(name));
    }

    @Test
    public void favoritesPlayAndRemove() {
        VideoDTO video = new VideoDTO();
        video.name = "Holiday.mp4";
        video.uri = "content://media/external/video/media/1";
        video.duration = "00:02";
        new FavoriteList(MediaType.Video).addVideo(video);
        Activity host = Robolectric.setupActivity(Activity.class);
        FavoriteActivity.launch(host);
        Activity screen = open(shadowOf(host).getNextStartedActivity());
        JListView list = screen.findViewById(R.id.list);
        assertEquals("Holiday.mp4", names(list));

        list.performItemClick(row(list, 0), 0, 0);
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getStringExtra("playList").contains(video.uri));

        row(list, 0).findViewById(R.id.favorite).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void multiScreenTakesThreeVideosAndClosesOne() {
        Activity host = Robolectric.setupActivity(Activity.class);
        MultiPlayerActivity.start(host);
        Activity screen = open(shadowOf(host).getNextStartedActivity());
        ViewGroup players = screen.findViewById(R.id.videoContainer);
        for (int i = 0; i < 3; i++) {
            screen.findViewById(R.id.addVideo).performClick();
            idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            AdapterView<?> rows = ShadowDialog.getLatestDialog().findViewById(R.id.playList);
            assertEquals(3, rows.getAdapter().getCount());
            rows.performItemClick(row(rows, i), i, i);
        }
        assertEquals(3, players.getChildCount());
        assertEquals(View.GONE, screen.findViewById(R.id.emptyView).getVisibility());
        // the multi-screen player hides the controls that would leave its slot
        View player = players.getChildAt(0);
        for (int id : new int[]{ViewIds.abRepeat, ViewIds.fullScreen, ViewIds.pictureInPicture, ViewIds.playList, ViewIds.cast}) {
            assertEquals(View.GONE, player.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, player.findViewById(ViewIds.volumeButton).getVisibility());

        screen.findViewById(R.id.addVideo).performClick();
        assertEquals("play up to 3 videos", ShadowToast.getTextOfLatestToast());

        player.findViewById(ViewIds.closeButton).performClick();
        assertEquals(2, players.getChildCount());
    }
}
