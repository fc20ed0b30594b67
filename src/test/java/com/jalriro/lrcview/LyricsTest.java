/*
 * Covers the lyric parser, LrcView's current-line timing and touch handling, and the music player
 * screen, which loads an .lrc file from a folder served through FolderDocumentsProvider. The view
 * tests feed synthetic MotionEvents through touch and tap. The player test follows a progress
 * broadcast, a drag and a tap on the play control through to a Seek service intent. It then
 * deletes the lyric through the menu.
 */
package com.jalriro.lrcview;

import static app.ui.MusicKit.app;
import static app.ui.MusicKit.pickMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextPaint;
import android.view.MotionEvent;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.proxy.ProxyActivity;
import com.jalriro.common.proxy.ProxyDelegate;
import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.tplayer.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.media.MusicPlayerActivity;
import docs.FolderDocumentsProvider;

@RunWith(RobolectricTestRunner.class)
public class LyricsTest {
    /**
     * One info tag and four lines starting at 0, 10, 20 and 30 seconds.
     */
    private static final String LRC = "[ti:Morning Song]\n[00:00.00]Wake up\n[00:10.00]Good morning\n"
            + "[00:20.00]Sun is up\n[00:30.00]Time to go\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Renders each line as "millis text" so a whole list can be compared at once.
     */
    private static List<String> texts(List<LrcLine> lines) {
        List<String> texts = new ArrayList<>();
        for (LrcLine line : lines) {
            texts.add(line.getTimeMillis() + " " + line.getText());
        }
        return texts;
    }

    @Test
    public void parsingKeepsFirstTagDropsFractionsAndInfoTagsAndAddsTranslations() {
        // Worked input: the BOM and CRLF endings are stripped, and [00:01.20] becomes 1000 while
        // [00:05.75] becomes 5000. "no tag" is dropped and [01:02.5] becomes 62000, with the
        // result ordered by time. Zweite at 5000 attaches to Second, and Nein at 7000 matches no
        // line and is lost.
        List<LrcLine> lines = LrcParser.parseLyricsWithTranslation(new String[]{
                "\ufeff[offset:500]\r\n[ar:Band]\n[00:05.75]Second\r\n[00:01.20][00:09.00]Chorus\nno tag\n[01:02.5]Third",
                "[00:05.10]Zweite\n[00:07.00]Nein"});
        // A line with several tags keeps the first one, the rest stays in its text; [offset:] and
        // other info tags are no lyric lines and shift nothing; a translation joins its second.
        assertEquals(List.of("1000 [00:09.00]Chorus", "5000 Second", "62000 Third"), texts(lines));
        // With the translation joined by a newline, the layout at width 500 has two lines.
        lines.get(1).buildLayout(new TextPaint(), 500, 0);
        assertEquals("Second\nZweite", lines.get(1).getLayout().getText().toString());
        assertEquals(2, lines.get(1).getLayout().getLineCount());
        // Empty or null input gives null, not an empty list.
        assertNull(LrcParser.parseLyricsWithTranslation(new String[]{"", null}));
        // 3725000 ms is 62 minutes 5 seconds; minutes are not folded into hours.
        assertEquals("62:05", LrcParser.formatTime(3725000));
    }

    @Test
    public void currentLineIsTheLastOneStartedAndEmptyViewStartsDownloadByTap() {
        // Without lyrics the view still reports a tap to the listener, with its x position.
        LrcView view = new LrcView(app);
        List<Float> taps = new ArrayList<>();
        view.setOnTapListener((v, x, y) -> taps.add(x));
        view.setCurrentTime(5000);
        assertFalse(view.hasLyrics());
        tap(view, 30, 40);
        assertEquals(List.of(30f), taps);

        view.setLyrics(LRC);
        long[][] cases = {{9999, 0}, {10000, 1}, {999000, 3}, {5000, 0}};
        for (long[] c : cases) {
            view.setCurrentTime(c[0]);
            assertEquals("at " + c[0], c[1], view.currentLine);
        }
    }

    /**
     * Down time is now and the event time is now plus the given offset, so a gesture's events
     * carry increasing times.
     */
    private static void touch(LrcView view, long time, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + time, action, x, y, 0));
    }

    public static void tap(LrcView view, float x, float y) {
        touch(view, 0, MotionEvent.ACTION_DOWN, x, y);
        // The release comes 50 ms after the press, making a short tap.
        touch(view, 50, MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void playerShowsLyricsFollowsProgressAndSeeksToDraggedLine() throws Exception {
        File folder = tmp.newFolder("lyrics");
        Files.write(new File(folder, "morning.lrc").toPath(), LRC.getBytes(StandardCharsets.UTF_8));
        // The provider URI is stored as the lyric location; the file name matches the song's
        // displayName "morning".
        KeyValueUtil.put("LyricsLocation", FolderDocumentsProvider.start(folder).toString());

        JSONObject song = JSON.parseObject("{\"displayName\":\"morning\",\"title\":\"Morning Song\",\"artist\":\"The Testers\","
                + "\"musicUri\":\"content://media/external/audio/media/1\"}");
        Intent intent = ProxyDelegate.createIntent(app, MusicPlayerActivity.class)
                .putExtra("playListItem", song.toJSONString()).putExtra("isPlaying", true).putExtra("position", 12);
        ProxyActivity player = Robolectric.buildActivity(ProxyActivity.class, intent).setup().get();
        LrcView view = player.findViewById(R.id.lrcView);
        assertEquals(List.of("0 Wake up", "10000 Good morning", "20000 Sun is up", "30000 Time to go"), texts(view.lines));
        assertEquals(1, view.currentLine);

        app.sendBroadcast(new Intent("Music.Action").putExtra("type", "Music.Type.Progress")
                .putExtra("duration", 40).putExtra("position", 21));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, view.currentLine);

        // Drag the lines up past the end: the last line is centred, its play control seeks there.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        // The drag makes 20 moves of 30 px, 200 ms apart, then releases 600 px above the start.
        touch(view, 0, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 20; i++) {
            touch(view, i * 200, MotionEvent.ACTION_MOVE, x, y - i * 30);
        }
        touch(view, 6000, MotionEvent.ACTION_UP, x, y - 600);
        assertTrue(view.dragging);
        // Clearing earlier services ensures the next started service is the seek.
        shadowOf(app).clearStartedServices();
        tap(view, view.getWidth() - 10, y);
        Intent seek = shadowOf(app).getNextStartedService();
        assertEquals("Seek", seek.getAction());
        assertEquals(30, seek.getIntExtra("position", -1));
        assertFalse(view.dragging);
        assertEquals(3, view.currentLine);

        // Delete Lyric removes the file and empties the view.
        player.findViewById(R.id.more).performClick();
        // The menu opened by the more button holds the delete entry.
        pickMenu("Delete Lyric");
        assertFalse(new File(folder, "morning.lrc").exists());
        assertFalse(view.hasLyrics());
    }
}
