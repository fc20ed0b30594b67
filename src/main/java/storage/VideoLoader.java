/*
 * Launches the video player with settings taken from AppPreferences, and loads the device video
 * list from MediaStore on a background task. The query filters by the minimum file size preference
 * and, optionally, by folder. It then maps each row to a VideoDTO with formatted duration, size
 * and date. "0" is a shared marker: querying folder "0" selects videos with no bucket name, and
 * such rows get album "0", so a folder taken from loaded albums feeds back into the query.
 */
package storage;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.format.DateUtils;

import com.jalriro.player.VideoPlayerActivity;
import com.jalriro.player.VideoPlayerSetting;
import com.jalriro.player.dto.VideoPlayListItem;
import com.jalriro.tplayer.PlayerApplication;
import com.jalriro.tplayer.dto.VideoDTO;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

import app.core.PremiumHelper;

import org.apache.commons.lang3.StringUtils;

import app.util.AsyncRunner;
import app.util.DateFormats;
import app.util.FormatUtils;

public class VideoLoader {

    public static void playVideos(Activity activity, List<VideoPlayListItem> videoList, int startIndex) {
        VideoPlayerSetting setting = VideoPlayerSetting.getDefault();
        setting.subtitleFontSize = AppPreferences.getSubtitleFontSize();
        setting.subtitleBackgroundTransparency = AppPreferences.getSubtitleTransparency();
        // Subtitle size, background color string and background play come from the same
        // preferences that the settings screen edits.
        setting.backgroundPlay = AppPreferences.isBackgroundPlaying(activity);

        // PIP is tied to premium only in the tplayer package; elsewhere the value from
        // VideoPlayerSetting.getDefault stays.
        if (PlayerApplication.isTplayerPackage(activity)) {
            setting.enablePip = PremiumHelper.isPremium();
        }

        VideoPlayerActivity.launch(activity, videoList, startIndex, setting);
    }

    public static void loadVideoList(Activity activity, VideoQuery videoQuery, Consumer<List<VideoDTO>> callback) {
        AsyncRunner.AsyncOptions options = new AsyncRunner.AsyncOptions();
        // Unlike AudioLoader, this always passes refresh as false.
        options.refresh = false;

        AsyncRunner.execute(activity, options, new AsyncRunner.AsyncCallback() {
            @Override
            public Object doInBackground(AsyncRunner.QueryContext context) {
                List<VideoDTO> videos = new ArrayList<>();
                List<String> columns = new LinkedList<>();
                columns.add(MediaStore.MediaColumns._ID);
                columns.add(MediaStore.MediaColumns.DISPLAY_NAME);
                columns.add(MediaStore.Video.VideoColumns.DURATION);
                columns.add(MediaStore.MediaColumns.SIZE);
                columns.add(MediaStore.MediaColumns.DATE_MODIFIED);
                columns.add(MediaStore.Video.VideoColumns.WIDTH);
                columns.add(MediaStore.Video.VideoColumns.HEIGHT);
                columns.add(MediaStore.MediaColumns.MIME_TYPE);
                columns.add(MediaStore.Video.VideoColumns.RESOLUTION);
                columns.add(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME);

                // With the filter at 0, every row with a size >= 0 matches. After choosing "50MB"
                // the clause is _size>=52428800, measured in bytes.
                StringBuilder selection = new StringBuilder(MediaStore.MediaColumns.SIZE + ">=" + AppPreferences.getFilterFileSize());
                List<String> arguments = new LinkedList<>();

                // A null or empty folder adds no folder condition, so videos from every folder are
                // listed.
                if (StringUtils.isNotEmpty(videoQuery.folder)) {
                    if ("0".equals(videoQuery.folder)) {
                        // "0" asks for videos without a bucket name, matching the album value set
                        // below for such rows.
                        selection.append(" and ").append(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME).append(" is null");
                    } else {
                        // Other folder names are bound as a selection argument rather than pasted
                        // into the SQL.
                        selection.append(" and ").append(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME).append("=?");
                        arguments.add(videoQuery.folder);
                    }
                }

                // The defaults give "date_modified desc", newest first.
                String sortOrder = videoQuery.sortColumn + " " + videoQuery.sortOrder;

                try (Cursor cursor = activity.getApplicationContext().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns.toArray(new String[columns.size()]), selection.toString(),
                        arguments.toArray(new String[arguments.size()]), sortOrder)) {

                    while (cursor.moveToNext()) {
                        VideoDTO video = new VideoDTO();
                        video.id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
                        video.name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
                        video.duration = FormatUtils.formatDuration(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DURATION)));
                        video.size = FormatUtils.formatFileSize(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)));
                        // DATE_MODIFIED is in seconds, so it is turned into milliseconds.
                        video.addDate = DateFormats.format(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)) * DateUtils.SECOND_IN_MILLIS, "yyyy-MM-dd");
                        video.width = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.WIDTH));
                        video.height = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.HEIGHT));
                        video.mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE));
                        video.album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME));
                        // albumValue keeps the raw bucket name, null included, while album is
                        // replaced by "0" below when it is empty.
                        video.albumValue = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME));
                        video.resolution = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.RESOLUTION));
                        // The content URI is built from the row id, so id 42 gives the external
                        // video URI ending in /42. FavoriteList keys videos by this string.
                        video.uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video.id).toString();

                        if (StringUtils.isEmpty(video.albumValue)) {
                            video.album = "0";
                        }

                        videos.add(video);
                    }
                }
                return videos;
            }

            @Override
            public void onResult(Object result) {
                callback.accept((List<VideoDTO>) result);
            }
        });
    }

    public static class VideoQuery {
        public String sortColumn = MediaStore.MediaColumns.DATE_MODIFIED;
        public String sortOrder = "desc";
        public String folder;
    }
}
