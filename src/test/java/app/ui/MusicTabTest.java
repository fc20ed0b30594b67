/*
 * Robolectric UI test of the music tab in MainActivity, run against a local backend and installed
 * media files. setUp points the app at AppBackend through the "tplayer.api.url" system property,
 * installs the media and grants audio and video read permissions before starting the activity, so
 * the first lists come from that media. Helpers reach the tab's pager pages by index (0 Favorites,
 * 1 the folder with the two songs, 2 Podcasts), render rows through the list adapter and read
 * texts or icon resource ids. Playback checks read song changes from the kit's recorded broadcasts
 * and pass service starts to MusicService with deliverCommands.
 */
package app.ui;

import static app.ui.MusicKit.app;
import static app.ui.MusicKit.idleUntil;
import static app.ui.MusicKit.pickMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.proxy.ProxyActivity;
import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.juicer.view.JListView;
import com.jalriro.juicer.view.JViewPager;
import com.jalriro.tplayer.R;
import com.jalriro.tplayer.enums.MediaType;
import com.jalriro.tplayer.main.MainActivity;
import com.google.android.material.tabs.TabLayout;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.run.MediaStoreStandIn;
import backend.AppBackend;
import storage.FavoriteList;

@RunWith(RobolectricTestRunner.class)
public class MusicTabTest {
    /**
     * Built as a field, so its receiver is registered before setUp starts the activity and catches
     * broadcasts from the first launch.
     */
    private final MusicKit kit = new MusicKit();
    private MediaStoreStandIn media;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private View tab;

    @Before
    public void setUp() throws Exception {
        // The backend returns its base URL; the property is set before start() runs.
        System.setProperty("tplayer.api.url", AppBackend.start(new JSONObject(), "u", "p"));
        media = MediaStoreStandIn.install();
        // Granted before start(), so the activity's first launch already has both read
        // permissions.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO);
        start();
    }

    @After
    public void tearDown() {
        AppBackend.stop();
        // Cleared so the next test's setUp sets the URL afresh.
        System.clearProperty("tplayer.api.url");
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Page 0 of the main pager is the music fragment; the wait below needs both its view and
        // filled folder tabs.
        Fragment music = ((JViewPager) main.findViewById(R.id.pager)).getAdapter().getItem(0);
        idleUntil(() -> music.getView() != null && tabs().getTabCount() > 0);
        // Stored only after the wait, so tab never holds a null view.
        tab = music.getView();
    }

    private TabLayout tabs() {
        return main.findViewById(R.id.folderTab);
    }

    private JListView list(int page) {
        // Each call finds the page fragment again and waits for its view, so it also works right
        // after a reload or a restart.
        Fragment fragment = ((JViewPager) tab.findViewById(R.id.folderViewPager)).getAdapter().getItem(page);
        idleUntil(() -> fragment.getView() != null);
        return fragment.getView().findViewById(R.id.list);
    }

    private View row(int page, int position) {
        // Renders a fresh row with no recycled view, so the result shows the adapter's current
        // data.
        return list(page).getAdapter().getView(position, null, list(page));
    }

    private List<String> shown(int page, int id) {
        List<String> texts = new ArrayList<>();
        // One text per adapter item in order; id selects the field, such as R.id.title or
        // R.id.artist.
        for (int i = 0; i < list(page).getAdapter().getCount(); i++) {
            texts.add(((TextView) row(page, i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private void longPress(int page, int position, String menu) {
        // Calls the list's long-click listener directly with a rendered row, passing the position
        // also as the id, then picks the popup item.
        list(page).getOnItemLongClickListener().onItemLongClick(list(page), row(page, position), position, position);
        pickMenu(menu);
    }

    private static int icon(View view) {
        // Gives the resource id the ImageView's drawable was made from, for comparison with
        // R.drawable constants; the view must hold a drawable.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private JSONObject song(int mark) {
        // Uses the last "Music.Type.SongChange" broadcast at or after mark; with none it parses
        // "{}", so getString returns null and a waiting check keeps waiting.
        List<Intent> changes = kit.since(mark, "Music.Type.SongChange");
        return JSON.parseObject(changes.isEmpty() ? "{}" : changes.get(changes.size() - 1).getStringExtra("data"));
    }

    private void click(View view) {
        view.performClick();
        // A click may only queue a service command, so it is handed to MusicService before the
        // test waits on the result.
        kit.deliverCommands();
    }

    @Test
    public void musicTabShowsFolderTabsSortsAndOffersMore() {
        assertEquals(3, tabs().getTabCount());
        assertEquals("Favorites", tabs().getTabAt(0).getText());
        assertEquals("Podcasts", tabs().getTabAt(2).getText());
        // The folder page starts in ascending title order.
        assertEquals(List.of("Evening Tune", "Morning Song"), shown(1, R.id.title));

        tab.findViewById(R.id.sort).performClick();
        pickMenu("Name Desc");
        // The new order appears after later main-looper work, hence the wait.
        idleUntil(() -> shown(1, R.id.title).get(0).equals("Morning Song"));
        // a closed screen leaves no receiver behind
        int receivers = shadowOf(app).getReceiversForIntent(new Intent("Music.Action")).size();
        controller.pause().stop().destroy();
        // The kit's receiver stays registered, so the count falls by exactly one, not to zero.
        assertEquals(receivers - 1, shadowOf(app).getReceiversForIntent(new Intent("Music.Action")).size());
        start();
        // The restarted screen still lists Morning Song first, so the Name Desc choice outlives
        // the destroyed activity.
        assertEquals(List.of("Morning Song", "Evening Tune"), shown(1, R.id.title));

        // Reload reads MediaStore again: a removed song goes, and so does a whole folder.
        assertTrue(new File(media.getRoot(), "Music/evening.mp3").delete());
        assertTrue(new File(media.getRoot(), "Podcasts/talk.mp3").delete());
        tab.findViewById(R.id.more).performClick();
        pickMenu("Reload PlayList");
        idleUntil(() -> list(1).getAdapter().getCount() == 1);
        // Page 1 keeps one song after evening.mp3 went, and page 2 is empty because its only file
        // was deleted.
        assertEquals(0, list(2).getAdapter().getCount());

        tab.findViewById(R.id.more).performClick();
        pickMenu("Sound Quality");
        // Sound Quality starts the system sound settings action; Setting below starts a proxy
        // activity whose "proxyClass" extra names the settings class.
        assertEquals(Settings.ACTION_SOUND_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        tab.findViewById(R.id.more).performClick();
        pickMenu("Setting");
        assertEquals("app.media.SettingsActivity", shadowOf(main).getNextStartedActivity().getStringExtra("proxyClass"));
    }

    @Test
    public void tappedTrackPlaysFolderWithCardNotificationAndFullPlayer() throws Exception {
        View card = tab.findViewById(R.id.controlCard);
        View play = card.findViewById(R.id.play);
        assertEquals(View.GONE, card.getVisibility());
        // Taps row 1, Morning Song; the card shows from the tap alone, before any service runs.
        list(1).performItemClick(row(1, 1), 1, 1);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("Morning Song", ((TextView) card.findViewWithTag("title")).getText().toString());

        // Delivers the play command queued by the tap; the song change broadcast and the pause
        // icon then show playback running.
        kit.deliverCommands();
        idleUntil(() -> "morning".equals(song(0).getString("displayName")) && icon(play) == R.drawable.video_player_notify_pause);
        assertEquals("First Album", song(0).getString("album"));
        Notification note = shadowOf(kit.service.get()).getLastForegroundNotification();
        // The notification title is the displayName, here the file name without extension,
        // "morning", not the tag title "Morning Song".
        assertEquals("morning", note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The Testers", note.extras.getString(Notification.EXTRA_TEXT));
        // Action 1 is the play/pause toggle, which reads Pause while playing.
        assertEquals("Pause", note.actions[1].title.toString());
        assertEquals(MainActivity.class.getName(), shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());

        // Card controls, then the notification's own actions.
        click(play);
        idleUntil(() -> icon(play) == R.drawable.video_player_notify_play);
        // The mark is taken before next, so song(mark) skips the earlier Morning Song change.
        int mark = kit.events.size();
        click(card.findViewById(R.id.next));
        idleUntil(() -> "evening".equals(song(mark).getString("displayName")));
        assertEquals("Evening Tune", ((TextView) card.findViewWithTag("title")).getText().toString());
        note = shadowOf(kit.service.get()).getLastForegroundNotification();
        // Next leaves playback paused, so the toggle reads Play; sending it resumes, turning the
        // card icon back to pause.
        assertEquals("Play", note.actions[1].title.toString());
        send(note.actions[1].actionIntent);
        idleUntil(() -> icon(play) == R.drawable.video_player_notify_pause);

        // Tapping the card opens the full player.
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        ProxyActivity player = Robolectric.buildActivity(ProxyActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        View screen = player.getWindow().getDecorView();
        assertEquals("Evening Tune", text(screen, R.id.title));
        assertEquals("Sine Band", text(screen, R.id.artist));
        idleUntil(() -> ((ImageView) player.findViewById(R.id.cover)).getDrawable() != null);
        String before = text(screen, R.id.currPosition);
        // A changing position label shows that the player reports progress while playing.
        idleUntil(() -> !text(screen, R.id.currPosition).equals(before));
        // Evening Tune is three seconds long.
        assertEquals("0:03", text(screen, R.id.allPosition));
        click(player.findViewById(R.id.play));
        idleUntil(() -> icon(player.findViewById(R.id.play)) == R.drawable.video_player_notify_play);
        SeekBar bar = player.findViewById(R.id.currProgress);
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        bar.setProgress(2);
        // Drives the listener as a drag would, start, progress 2, stop; the label shows 0:02 at
        // once, so progress counts seconds.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals("0:02", text(screen, R.id.currPosition));
        // peek leaves the seek intent queued for the deliverCommands below; its action and
        // "position" extra make "Seek 2".
        Intent seek = shadowOf(app).peekNextStartedService();
        assertEquals("Seek 2", seek.getAction() + " " + seek.getIntExtra("position", 0));
        kit.deliverCommands();

        click(player.findViewById(R.id.favorite));
        // song(0) is the latest change overall, Evening Tune; its musicUri is what FavoriteList
        // stores, and page 0 then shows that song's title.
        assertTrue(new FavoriteList(MediaType.Audio).contains(song(0).getString("musicUri")));
        assertEquals(R.drawable.icon_favorite_white_filling, icon(player.findViewById(R.id.favorite)));
        assertEquals(List.of(song(0).getString("title")), shown(0, R.id.title));
        click(player.findViewById(R.id.shuffleButton));
        assertEquals(R.drawable.video_player_shuffle_on, icon(player.findViewById(R.id.shuffleButton)));
        for (int expected : new int[]{R.drawable.video_player_cyclemode_single, R.drawable.video_player_cyclemode_none,
                R.drawable.video_player_cyclemode_cycle}) {
            // Three taps show single, none and cycle in that order.
            click(player.findViewById(R.id.repeatButton));
            assertEquals(expected, icon(player.findViewById(R.id.repeatButton)));
        }

        player.findViewById(R.id.more).performClick();
        pickMenu("Share");
        // Share starts a chooser whose EXTRA_INTENT is the ACTION_SEND intent.
        Intent share = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        player.findViewById(R.id.more).performClick();
        pickMenu("Setting");
        assertEquals("app.media.SettingsActivity", shadowOf(player).getNextStartedActivity().getStringExtra("proxyClass"));

        // Close stops the service; the close broadcast its destruction sends (the process then
        // exits, so it is sent here) hides the card and closes the player.
        send(shadowOf(kit.service.get()).getLastForegroundNotification().actions[3].actionIntent);
        assertTrue(shadowOf(kit.service.get()).isStoppedBySelf());
        app.sendBroadcast(new Intent("Music.Action").putExtra("type", "Music.Type.Close"));
        idleUntil(() -> card.getVisibility() == View.GONE);
        // The same broadcast that hides the card also finishes the full player.
        assertTrue(player.isFinishing());
    }

    private void send(PendingIntent intent) throws Exception {
        // The send only records a service start, so deliverCommands hands it to MusicService.
        intent.send();
        kit.deliverCommands();
    }

    @Test
    public void editSongInfoWritesTagsAndTheListShowsThem() throws Exception {
        // Long-presses Morning Song in row 1 and opens its edit dialog.
        longPress(1, 1, "Edit Song Info");
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Morning Song", text(dialog, R.id.title));
        ((EditText) dialog.findViewById(R.id.title)).setText(" Sunrise ");
        ((EditText) dialog.findViewById(R.id.artist)).setText("");
        ((EditText) dialog.findViewById(R.id.album)).setText("Second Album");
        dialog.findViewById(R.id.save).performClick();
        // The list shows "Sunrise" without the spaces, so saving trims the title.
        idleUntil(() -> shown(1, R.id.title).contains("Sunrise"));
        // Rows stay in title order, Evening Tune by Sine Band first, then Sunrise with the emptied
        // artist.
        assertEquals(List.of("Sine Band", ""), shown(1, R.id.artist));
        Tag tag = AudioFileIO.read(new File(media.getRoot(), "Music/morning.mp3")).getTag();
        // Joined with bars so one assertion checks all three tags; the empty artist gives two bars
        // in a row.
        assertEquals("Sunrise||Second Album", tag.getFirst(FieldKey.TITLE) + "|" + tag.getFirst(FieldKey.ARTIST) + "|" + tag.getFirst(FieldKey.ALBUM));
    }

    @Test
    public void favoritesAreAddedAndRemovedByLongPress() {
        assertEquals(0, list(0).getAdapter().getCount());
        longPress(1, 1, "Add to Favorites");
        assertEquals("add to favorites", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Morning Song"), shown(0, R.id.title));
        longPress(0, 0, "Remove from Favorites");
        assertEquals(0, list(0).getAdapter().getCount());
        // Removing the last favorite stores an empty JSON array under FavoriteAudioList rather
        // than dropping the key.
        assertEquals("[]", KeyValueUtil.getString("FavoriteAudioList", null));
    }
}
