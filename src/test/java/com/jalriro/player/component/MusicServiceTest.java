/*
 * Checks MusicService through MusicKit. Commands are sent as intents with the service's static
 * helpers and run by deliverCommands. The broadcasts the service emits collect in kit.events, and
 * kit.since reads them from a mark, so each step sees only its own events. setUp installs
 * MediaStoreStandIn before every test, so songs can look up audio rows by display name, and it
 * gives each test a fresh kit.
 */
package com.jalriro.player.component;

import static app.ui.MusicKit.app;
import static app.ui.MusicKit.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore.Audio.Media;

import com.alibaba.fastjson2.JSON;
import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.player.dto.MusicPlayListItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.run.MediaStoreStandIn;
import app.ui.MusicKit;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {
    private MusicKit kit;

    @Before
    public void setUp() {
        MediaStoreStandIn.install();
        kit = new MusicKit();
    }

    /**
     * Each item's musicUri is the content uri of the audio row whose display name is name plus
     * .mp3, so a name with no row makes the cursor read fail.
     */
    private static List<MusicPlayListItem> songs(String... names) {
        List<MusicPlayListItem> list = new ArrayList<>();
        for (String name : names) {
            MusicPlayListItem item = new MusicPlayListItem();
            item.displayName = name;
            item.artist = "a";
            try (Cursor row = app.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, new String[]{"_id"},
                    "_display_name=?", new String[]{name + ".mp3"}, null)) {
                row.moveToFirst();
                item.musicUri = ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, row.getLong(0)).toString();
            }
            list.add(item);
        }
        return list;
    }

    private List<String> songChanges(int mark) {
        List<String> names = new ArrayList<>();
        // Reads displayName from the JSON in the data extra of each song change event from
        // position mark on.
        for (Intent intent : kit.since(mark, "Music.Type.SongChange")) {
            names.add(JSON.parseObject(intent.getStringExtra("data")).getString("displayName"));
        }
        return names;
    }

    @Test
    public void repeatAndShuffleModesAreSavedAndReadByTheNextService() {
        // Defaults before anything is stored: repeat mode 2 and shuffle off.
        assertEquals(2, MusicService.getRepeatMode());
        assertFalse(MusicService.isShuffleEnabled());

        MusicService.sendRepeatMode(app, 1);
        MusicService.sendShuffleMode(app, true);
        // Both commands run here; the modes are written under MusicRepeatMode and
        // MusicShuffleModeEnabled, and the second status change since the start carries them.
        kit.deliverCommands();
        assertEquals(1, KeyValueUtil.getInt("MusicRepeatMode", -1));
        assertTrue(KeyValueUtil.getBoolean("MusicShuffleModeEnabled", false));
        assertEquals("shuffle enabled", ShadowToast.getTextOfLatestToast());
        Intent status = kit.since(0, "Music.Type.StatusChange").get(1);
        assertEquals(1, status.getIntExtra("repeatMode", -1));
        assertTrue(status.getBooleanExtra("shuffleEnabled", false));

        // A new service (the process was restarted) starts in the saved modes.
        kit.service = null;
        // Events before the mark belong to the first service.
        int mark = kit.events.size();
        MusicService.sendAction(app, "Info");
        kit.deliverCommands();
        // The first status change after the mark must show the modes read back from storage.
        status = kit.since(mark, "Music.Type.StatusChange").get(0);
        assertEquals(1, status.getIntExtra("repeatMode", -1));
        assertTrue(status.getBooleanExtra("shuffleEnabled", false));
    }

    @Test
    public void sameListSentAgainKeepsTheQueue() {
        MusicService.startPlayList(app, songs("morning", "evening"), 0);
        kit.deliverCommands();
        // Waits for the first status change, sent once the list has started.
        idleUntil(() -> !kit.since(0, "Music.Type.StatusChange").isEmpty());

        // Same list, other index: the kept queue only moves to that song.
        int mark = kit.events.size();
        MusicService.startPlayList(app, songs("morning", "evening"), 1);
        kit.deliverCommands();
        idleUntil(() -> !songChanges(mark).isEmpty());
        assertEquals(List.of("evening"), songChanges(mark));

        // Another list: the queue is rebuilt and starts again from its first song; a song with no
        // artist shows an empty one.
        int mark2 = kit.events.size();
        // The first song's artist is cleared to cover the null artist case.
        List<MusicPlayListItem> list = songs("evening", "morning", "talk");
        list.get(0).artist = null;
        MusicService.startPlayList(app, list, 1);
        kit.deliverCommands();
        // Two song changes are expected, in order: evening, then morning.
        idleUntil(() -> songChanges(mark2).size() >= 2);
        assertEquals(List.of("evening", "morning"), songChanges(mark2));

        // A command that changes no play state still brings the service to the foreground.
        idleUntil(() -> "Pause".equals(shadowOf(kit.service.get()).getLastForegroundNotification().actions[1].title.toString()));
        // Pause is sent only after the notification's second action reads Pause, so playback is
        // known to be running.
        MusicService.sendAction(app, "Pause");
        kit.deliverCommands();
        Notification shown = shadowOf(kit.service.get()).getLastForegroundNotification();
        MusicService.sendSeek(app, 1);
        kit.deliverCommands();
        // A seek changes no play state, yet it must post a new foreground notification object, not
        // the one shown after pausing.
        assertNotSame(shown, shadowOf(kit.service.get()).getLastForegroundNotification());
    }
}
