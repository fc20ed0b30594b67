/*
 * Tests the storage layer against MediaStoreStandIn and the key-value store, covering the
 * preferences, the video and audio loaders and the favorite lists. The loaders answer through a
 * callback, so each call stores the result in an AtomicReference, and await idles the main looper
 * until it is filled. restart runs KeyValueUtil.init again, and values read after it show what was
 * kept.
 */
package storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static app.ui.MusicKit.idleUntil;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.tplayer.dto.AudioDTO;
import com.jalriro.tplayer.dto.VideoDTO;
import com.jalriro.tplayer.enums.MediaType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import app.run.MediaStoreStandIn;
import app.util.FormatUtils;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private MediaStoreStandIn media;
    private Activity activity;

    @Before
    public void setUp() {
        // Installed fresh for every test, before the activity the loaders run against.
        media = MediaStoreStandIn.install();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The store is opened again as a restarted (or second) process does. */
    private void restart() {
        KeyValueUtil.init(app);
    }

    /**
     * Idles until the callback has set the reference; a callback that passes null keeps the wait
     * going.
     */
    static <T> T await(AtomicReference<T> ref) {
        idleUntil(() -> ref.get() != null);
        return ref.get();
    }

    private List<VideoDTO> videos(String folder, String column, String order) {
        VideoLoader.VideoQuery query = new VideoLoader.VideoQuery();
        query.folder = folder;
        // Without a column the query keeps its default sort, which a later check shows is newest
        // first.
        if (column != null) {
            query.sortColumn = column;
            query.sortOrder = order;
        }
        AtomicReference<List<VideoDTO>> result = new AtomicReference<>();
        VideoLoader.loadVideoList(activity, query, result::set);
        return await(result);
    }

    private static List<String> names(List<VideoDTO> videos) {
        return videos.stream().map(v -> v.name).collect(Collectors.toList());
    }

    @Test
    public void settingsSurviveRestart() {
        // Defaults: background play off and subtitle size 20.
        assertFalse(AppPreferences.isBackgroundPlaying(app));
        assertEquals(20, AppPreferences.getSubtitleFontSize());
        AppPreferences.setBackgroundPlaying(true);
        AppPreferences.setFilterFileSize(1024 * 1024);
        AppPreferences.setSubtitleFontSize(28);
        AppPreferences.setSubtitleTransparency("#55000000");

        restart();
        assertTrue(AppPreferences.isBackgroundPlaying(app));
        assertEquals(1024 * 1024, AppPreferences.getFilterFileSize());
        assertEquals(28, AppPreferences.getSubtitleFontSize());
        assertEquals("#55000000", AppPreferences.getSubtitleTransparency());

        // A write by another process (here a second connection) is seen by the next read.
        try (SQLiteDatabase other = SQLiteDatabase.openDatabase(app.getDatabasePath("key_value.db").getPath(), null, 0)) {
            other.execSQL("UPDATE t_key_value SET v=? WHERE k=?", new Object[]{"16", "SubtitleFontSize"});
        }
        assertEquals(16, AppPreferences.getSubtitleFontSize());
    }

    @Test
    public void videoLoaderGroupsFiltersAndSorts() {
        // Sorted by name ascending across both folders.
        List<VideoDTO> all = videos(null, "_display_name", "asc");
        assertEquals(List.of("Apple_Tour.mp4", "Big_Bunny.mp4", "Holiday.mp4"), names(all));
        // Big_Bunny sits in Movies: 160 by 120, three seconds shown as 0:03, 20499 bytes formatted
        // by FormatUtils, and a uri under the external video content path.
        VideoDTO bunny = all.get(1);
        assertEquals("Movies", bunny.album);
        assertEquals(160, bunny.width);
        assertEquals(120, bunny.height);
        assertEquals("0:03", bunny.duration);
        assertEquals(FormatUtils.formatFileSize(20499), bunny.size);
        assertTrue(bunny.uri.startsWith("content://media/external/video/media/"));

        // Movies only, largest first, so Apple_Tour is larger than Big_Bunny.
        assertEquals(List.of("Apple_Tour.mp4", "Big_Bunny.mp4"), names(videos("Movies", "_size", "DESC")));

        // Newest first by default; the stand-in reads the changed date on the next query.
        new File(media.getRoot(), "Movies/Apple_Tour.mp4").setLastModified(1_000_000_000_000L);
        // With an earlier modification time than the others, Apple_Tour falls to the last of
        // three.
        assertEquals("Apple_Tour.mp4", names(videos(null, null, null)).get(2));

        // Videos under the stored size filter are left out.
        AppPreferences.setFilterFileSize(15000);
        assertEquals(List.of("Apple_Tour.mp4", "Big_Bunny.mp4"), names(videos(null, "_display_name", "asc")));
    }

    @Test
    public void audioLoaderReadsTagsAndCachesCovers() {
        AtomicReference<List<AudioDTO>> result = new AtomicReference<>();
        AudioLoader.loadAudioList(activity, new AudioLoader.AudioQuery(), result::set);
        List<AudioDTO> tracks = await(result);

        // Three tracks come back by display name; morning's title and artist come from its tags
        // and its folder from its directory, while talk sits in Podcasts.
        assertEquals(List.of("evening", "morning", "talk"), tracks.stream().map(a -> a.displayName).collect(Collectors.toList()));
        AudioDTO morning = tracks.get(1);
        assertEquals("Morning Song", morning.title);
        assertEquals("The Testers", morning.artist);
        assertEquals("Music", morning.folder);
        assertEquals("Podcasts", tracks.get(2).folder);

        // No embedded art: an empty cache file marks it and the row gets the default icon.
        File cover = new File(activity.getCacheDir(), "thumbnail/" + FormatUtils.md5(morning.uri));
        assertTrue(cover.exists());
        assertEquals(0, cover.length());
        assertNull(morning.image);

        // Cleared so await waits for the second load, which finds the empty cache file and still
        // gives no image.
        result.set(null);
        AudioLoader.loadAudioList(activity, new AudioLoader.AudioQuery(), result::set);
        assertNull(await(result).get(1).image);
    }

    @Test
    public void favoritesAreKeptAcrossRestarts() {
        VideoDTO video = new VideoDTO();
        video.uri = "content://media/external/video/media/1";
        video.name = "Big_Bunny.mp4";
        // Adding the same video twice keeps one entry.
        new FavoriteList(MediaType.Video).addVideo(video);
        new FavoriteList(MediaType.Video).addVideo(video);
        new FavoriteList(MediaType.Audio).addAudio("content://media/external/audio/media/4");

        restart();
        FavoriteList videos = new FavoriteList(MediaType.Video);
        assertEquals(1, videos.getVideos().size());
        assertEquals("Big_Bunny.mp4", videos.getVideos().get(0).name);
        assertTrue(new FavoriteList(MediaType.Audio).contains("content://media/external/audio/media/4"));
        // Lists are kept per media type, so the video uri is not in the audio list.
        assertFalse(new FavoriteList(MediaType.Audio).contains(video.uri));

        // Removals are stored too, so after the restart both removed items are gone.
        videos.removeItem(video.uri);
        new FavoriteList(MediaType.Audio).removeItem("content://media/external/audio/media/4");
        restart();
        assertTrue(new FavoriteList(MediaType.Video).getVideos().isEmpty());
        assertFalse(new FavoriteList(MediaType.Audio).contains("content://media/external/audio/media/4"));
    }
}
