/*
 * Robolectric tests drive the subtitle features end to end: loading an .srt into the video player,
 * shifting its timing, the sync and convert screens, and online search and download against local
 * servers. setUp copies the /subtitles resources into a per-test folder served as a document tree,
 * and doc() builds document URIs into it. Activities that the code under test starts are caught
 * from the shadows and built by hand. Pickers are answered by answer or saveAs, and list dialogs
 * by choose. Results of the chained search screens go back through returnResult, using request
 * codes recorded in requests.
 */
package subtitle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static app.ui.MusicKit.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson2.JSONObject;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.jalriro.common.proxy.ProxyActivity;
import com.jalriro.juicer.view.JListView;
import com.jalriro.player.VideoPlayerActivity;
import com.jalriro.player.VideoPlayerSetting;
import com.jalriro.player.VideoPlayerView;
import com.jalriro.player.dto.VideoPlayListItem;
import com.jalriro.tplayer.R;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.media.ConvertSubtitleActivity;
import app.media.SyncSubtitleActivity;
import app.player.ViewIds;
import backend.AppBackend;
import docs.FolderDocumentsProvider;
import opensubtitles.OpenSubtitlesServer;

@RunWith(RobolectricTestRunner.class)
public class SubtitleJobsTest {
    /**
     * A fresh folder is made for each test, so files one test saves or adds never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The folder behind the document provider; picked fixtures and save targets are both files in
     * it.
     */
    private File docs;
    /** The screen the jobs are started from (More tab, video list). */
    private Activity launcher;
    /**
     * Maps each screen built by started to the request code it was launched with; returnResult
     * reads it, so it only works for screens built that way.
     */
    private final Map<Activity, Integer> requests = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        docs = tmp.newFolder("docs");
        // Tests that add files, such as broken.ass and wide.srt, write into this copy and leave
        // the resources untouched.
        FileUtils.copyDirectory(new File(getClass().getResource("/subtitles").toURI()), docs);
        FolderDocumentsProvider.start(docs);
        // A plain activity whose shadow records the intents of everything launched from it.
        launcher = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        OpenSubtitlesServer.stop();
        AppBackend.stop();
        // Clears the URLs startServers set, so a later test that doesn't call it starts without
        // them.
        System.clearProperty("tplayer.api.url");
        System.clearProperty("tplayer.opensubtitles.url");
    }

    @Test
    public void fromFileShowsSrtAndRefusesOtherTypes() throws Exception {
        VideoPlayerActivity player = startPlayer();
        menu(player, "From file");
        answer(player, doc("Big_Bunny.eng.srt"));
        MediaItem.SubtitleConfiguration sub = subtitle(player);
        assertEquals("Big_Bunny.eng.srt", sub.label);
        // The loaded copy still has the fixture's CRLF line breaks.
        assertTrue(read(sub.uri).contains("A big bunny\r\nwakes up"));
        ExoPlayer exo = ((VideoPlayerView) player.findViewById(ViewIds.videoPlayerView)).getPlayer();
        // Waits until ExoPlayer has actually selected a text track, not just until the subtitle is
        // set on the media item.
        idleUntil(() -> exo.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_TEXT));

        menu(player, "From file");
        answer(player, doc("sample.vtt"));
        assertEquals("only support srt subtitle", ShadowToast.getTextOfLatestToast());
        // The refused .vtt leaves the earlier .srt as the current subtitle.
        assertEquals("Big_Bunny.eng.srt", subtitle(player).label);
    }

    @Test
    public void shiftMovesTheLoadedSubtitle() throws Exception {
        VideoPlayerActivity player = startPlayer();
        menu(player, "Subtitle shift");
        // With no subtitle loaded, the entry only shows this toast and opens no dialog.
        assertEquals("please load a srt subtitle", ShadowToast.getTextOfLatestToast());

        menu(player, "From file");
        answer(player, doc("Big_Bunny.eng.srt"));
        menu(player, "Subtitle shift");
        Dialog dialog = ShadowDialog.getLatestDialog();
        View minus = dialog.findViewById(ViewIds.minusButton);
        minus.performClick();
        minus.performClick();
        minus.performClick();
        dialog.findViewById(ViewIds.plusButton).performClick();
        // Three minus presses and one plus give -2 steps, so each press moves 100ms: -300 + 100 =
        // -200ms.
        assertEquals("-200ms", ((TextView) dialog.findViewById(ViewIds.offsetText)).getText().toString());
        dialog.findViewById(ViewIds.okButton).performClick();
        // The rewritten subtitle is read only after OK has closed the dialog.
        idleUntil(() -> !dialog.isShowing());
        String shifted = read(subtitle(player).uri);
        // The shifted file is written with plain \n breaks, where the loaded one had \r\n; a cue
        // at 00:00:01,000 --> 00:00:02,500 moves to 00:00:00,800 --> 00:00:02,300.
        assertTrue(shifted, shifted.contains("00:00:00,800 --> 00:00:02,300\nA big bunny"));
        // The fixture's last cue, 00:59:59,950 --> 01:00:00,500 (see +200ms in the sync test),
        // crosses back over the hour to 00:59:59,750 --> 01:00:00,300.
        assertTrue(shifted, shifted.contains("00:59:59,750 --> 01:00:00,300"));
    }

    @Test
    public void syncScreenShiftsAndSavesToNewDocument() throws Exception {
        ProxyActivity sync = startProxy(() -> SyncSubtitleActivity.launch(launcher));
        sync.findViewById(R.id.selectSrt).performClick();
        answer(sync, doc("Big_Bunny.eng.srt"));
        // The second step is shown only once a file has been picked.
        assertEquals(View.VISIBLE, sync.findViewById(R.id.step2).getVisibility());
        sync.findViewById(R.id.delay).performClick();
        sync.findViewById(R.id.delay).performClick();
        // Two delay presses give 200ms, so each press adds 100ms.
        assertEquals("200ms", text(sync, androidx.media.R.id.time));
        assertTrue(text(sync, R.id.subtitleContent).contains("01:00:00,150 --> 01:00:00,700"));

        sync.findViewById(R.id.save).performClick();
        // The saved document must match the shown content exactly, so the screen shows the whole
        // shifted file.
        assertEquals(text(sync, R.id.subtitleContent), FileUtils.readFileToString(saveAs(sync), StandardCharsets.UTF_8));
        assertEquals("save success", ShadowToast.getTextOfLatestToast());

        // Cancel goes back to the first step, ready for another pick.
        sync.findViewById(R.id.cancel).performClick();
        assertEquals(View.VISIBLE, sync.findViewById(R.id.step1).getVisibility());
        assertEquals(View.GONE, sync.findViewById(R.id.step2).getVisibility());
    }

    @Test
    public void convertScreenTurnsVttAndAssIntoSrt() throws Exception {
        FileUtils.write(new File(docs, "broken.ass"), "not a subtitle\n", StandardCharsets.UTF_8);
        // UTF-16 with a byte order mark reaches ffmpeg as it is on disk
        FileUtils.write(new File(docs, "wide.srt"), "\uFEFF1\n00:00:05,000 --> 00:00:06,000\nWide text\n", StandardCharsets.UTF_16LE);
        ProxyActivity convert = startProxy(() -> ConvertSubtitleActivity.launch(launcher));
        convert.findViewById(R.id.selectSubtitle).performClick();
        answer(convert, doc("broken.ass"));
        // Polled with idleUntil rather than checked after one idle, as the conversion result is
        // not awaited on the main looper alone.
        idleUntil(() -> "convert failed".equals(ShadowToast.getTextOfLatestToast()));

        // Each case gives the picked document and text that must appear in the converted .srt;
        // wide.srt checks that a UTF-16 .srt still goes through conversion.
        for (String[] c : new String[][]{{"sample.vtt", "00:00:01,000 --> 00:00:02,500\nHello from VTT"},
                {"sample.ass", "00:00:03,000 --> 00:00:04,000"}, {"wide.srt", "00:00:05,000 --> 00:00:06,000\nWide text"}}) {
            convert.findViewById(R.id.selectSubtitle).performClick();
            answer(convert, doc(c[0]));
            idleUntil(() -> convert.findViewById(R.id.step2).getVisibility() == View.VISIBLE);
            assertTrue(text(convert, R.id.subtitleContent).contains(c[1]));
            convert.findViewById(R.id.save).performClick();
            File saved = saveAs(convert);
            // The suggested name is the picked name plus .srt, e.g. sample.vtt becomes
            // sample.vtt.srt; saveAs uses it as the file name.
            assertEquals(c[0] + ".srt", saved.getName());
            assertEquals(text(convert, R.id.subtitleContent), FileUtils.readFileToString(saved, StandardCharsets.UTF_8));
            // Resets to the first step so the next case's pick starts fresh.
            convert.findViewById(R.id.cancel).performClick();
        }
    }

    @Test
    public void onlineSearchByLanguageDownloadsIntoPlayer() throws Exception {
        // Both servers run and their URL properties are set before the player starts.
        startServers();
        VideoPlayerActivity player = startPlayer();
        menu(player, "Search online");
        ProxyActivity search = started(player);
        // Prefilled from the playing item's title set in startPlayer.
        assertEquals("Big Bunny", ((EditText) search.findViewById(ViewIds.keywordInput)).getText().toString());
        // Japanese is "jpn", not the name's first three letters.
        tapRow(search, "text", "Japanese");
        ProxyActivity results = started(search);
        View row = tapRow(results, "title", "Big_Bunny.jpn.srt");
        assertTrue(((TextView) row.findViewById(R.id.format)).getText().toString().startsWith("srt/"));
        // Picks the entry in the dialog that tapping the result row opened.
        choose("Download");
        idleUntil(results::isFinishing);
        // Results go back in the order the screens were started: results to search, then search to
        // the player.
        returnResult(results, search);
        returnResult(search, player);

        MediaItem.SubtitleConfiguration sub = subtitle(player);
        assertEquals("Big_Bunny.jpn.srt", sub.label);
        // The zip also holds an .nfo; the .srt is the one taken.
        assertTrue(sub.uri.getPath().endsWith("/subtitle/Big_Bunny.jpn.srt"));
        // Read as UTF-8, so the Japanese text must survive download and unzip unchanged.
        assertTrue(read(sub.uri).contains("おおきなうさぎ"));
    }

    @Test
    public void onlineNoMatchAndSaveAs() throws Exception {
        startServers();
        VideoPlayerActivity player = startPlayer();
        menu(player, "Search online");
        ProxyActivity search = started(player);
        tapRow(search, "text", "German");
        // With no match for German, only a toast appears and no results screen is started.
        idleUntil(() -> "no subtitles found".equals(ShadowToast.getTextOfLatestToast()));

        tapRow(search, "text", "English");
        ProxyActivity results = started(search);
        tapRow(results, "title", "Big_Bunny.eng.srt");
        choose("Save As");
        // Peeked, not taken, so saveAs below can still find and answer the same create-document
        // request.
        idleUntil(() -> shadowOf(results).peekNextStartedActivityForResult() != null);
        Intent create = shadowOf(results).peekNextStartedActivityForResult().intent;
        assertEquals("application/x-subrip", create.getType());
        File saved = saveAs(results);
        idleUntil(() -> "save success".equals(ShadowToast.getTextOfLatestToast()));
        // The saved copy must equal the fixture the local server serves from docs.
        assertEquals(FileUtils.readFileToString(new File(docs, "Big_Bunny.eng.srt"), StandardCharsets.UTF_8),
                FileUtils.readFileToString(saved, StandardCharsets.UTF_8));
    }

    // ---- helpers

    private void startServers() throws IOException {
        // Each start returns the server's base URL; both get the same credentials, and the backend
        // starts from an empty JSON object.
        System.setProperty("tplayer.api.url", AppBackend.start(new JSONObject(), "os-user", "os-pass"));
        System.setProperty("tplayer.opensubtitles.url", OpenSubtitlesServer.start(docs, "os-user", "os-pass"));
    }

    private VideoPlayerActivity startPlayer() {
        VideoPlayListItem item = new VideoPlayListItem();
        item.title = "Big Bunny";
        // Relative path, so tests must run with the module directory as working directory.
        item.videoUri = new File("src/test/resources/media/Movies/Big_Bunny.mp4").getAbsolutePath();
        List<VideoPlayListItem> list = new ArrayList<>();
        list.add(item);
        VideoPlayerActivity.launch(launcher, list, 0, VideoPlayerSetting.getDefault());
        // launch only records the intent in the shadow; clearing it keeps later lookups on the
        // launcher from returning this intent again.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        shadowOf(launcher).clearNextStartedActivities();
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        // Runs the startup work posted to the main looper before the player is used.
        idle();
        return player;
    }

    private ProxyActivity startProxy(Runnable launch) {
        launch.run();
        // Same pattern as startPlayer: take the recorded intent, clear it, build the activity from
        // it.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        shadowOf(launcher).clearNextStartedActivities();
        return Robolectric.buildActivity(ProxyActivity.class, intent).setup().get();
    }

    /** Opens the player's subtitle menu and picks the entry. */
    private void menu(VideoPlayerActivity player, String entry) {
        player.findViewById(ViewIds.subtitleButton).performClick();
        idle();
        choose(entry);
    }

    private void choose(String entry) {
        // The latest dialog must be an AlertDialog with a list, or the cast fails.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches by the item's toString and has no break, so every matching entry is clicked.
            if (entry.equals(list.getAdapter().getItem(i).toString())) {
                // A fresh row view is built only to pass to performItemClick.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        idle();
    }

    private View tapRow(Activity activity, String key, String value) {
        JListView list = activity.findViewById(ViewIds.listView);
        List<JListView.Item> items = list.getAdapter().getItems();
        for (int i = 0; i < items.size(); i++) {
            // Matches on one key of the row's JSON data, e.g. text for a language name or title
            // for a file name.
            if (value.equals(items.get(i).data.getString(key))) {
                View row = list.getAdapter().getView(i, null, list);
                list.performItemClick(row, i, i);
                idle();
                return row;
            }
        }
        // Fails the test when no row holds the value.
        throw new AssertionError("no row " + value);
    }

    /** Builds the screen the caller started for a result. */
    private ProxyActivity started(Activity caller) {
        idleUntil(() -> shadowOf(caller).peekNextStartedActivityForResult() != null);
        // Taking the request, not peeking, lets the next started call find the next one.
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        ProxyActivity started = Robolectric.buildActivity(ProxyActivity.class, request.intent).setup().get();
        requests.put(started, request.requestCode);
        return started;
    }

    /** Hands the result to the caller's request (Robolectric's receiveResult mixes up two ProxyActivity intents). */
    private void returnResult(Activity finished, ComponentActivity caller) {
        // Delivers straight to the launcher registered under that request code in the caller's
        // registry.
        caller.getActivityResultRegistry().dispatchResult(requests.get(finished), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    /** Answers the picker the activity started with the document. */
    private void answer(Activity activity, Uri document) {
        // Takes the request, so each picker can be answered once; the next answer needs a new
        // picker start.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        idle();
    }

    /** Answers the create-document picker with a new file under its suggested name. */
    private File saveAs(Activity activity) throws IOException {
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        // The target lives under docs/saved with the name the screen suggested, so doc("saved/" +
        // name) reaches it.
        File target = new File(docs, "saved/" + picker.getStringExtra(Intent.EXTRA_TITLE));
        target.getParentFile().mkdirs();
        // Delete then create gives an empty file even if an earlier loop pass saved the same name.
        target.delete();
        target.createNewFile();
        answer(activity, doc("saved/" + target.getName()));
        return target;
    }

    private static Uri doc(String name) {
        // The document id is root/ plus the path inside docs, for fixtures and saved/ files alike.
        return DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY, "root/" + name);
    }

    private static MediaItem.SubtitleConfiguration subtitle(VideoPlayerActivity player) {
        VideoPlayerView view = player.findViewById(ViewIds.videoPlayerView);
        // Only the first subtitle configuration of the current media item is checked.
        return view.getPlayer().getCurrentMediaItem().localConfiguration.subtitleConfigurations.get(0);
    }

    private static String read(Uri uri) throws IOException {
        // Reads the URI's path as a local file path.
        return FileUtils.readFileToString(new File(uri.getPath()), StandardCharsets.UTF_8);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs only tasks already due on the main looper; anything else needs idleUntil.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
