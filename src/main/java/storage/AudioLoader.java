/*
 * Loads device audio tracks from MediaStore on a background task and hands the list to a callback
 * through AsyncRunner's onResult. Each cursor row becomes an AudioDTO with fallback title, artist
 * and folder values, and .wma files are dropped. A second pass extracts embedded cover art with
 * one shared MediaMetadataRetriever. It caches the art as a JPEG in the app cache, named by the
 * MD5 of the track URI, so later loads skip tracks that were already probed.
 */
package storage;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import com.jalriro.tplayer.dto.AudioDTO;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import app.util.SdkVersion;
import app.util.AsyncRunner;
import app.util.DateFormats;
import app.util.FormatUtils;

public class AudioLoader {
    public static void loadAudioList(Activity activity, AudioQuery audioQuery, Consumer<List<AudioDTO>> callback) {
        AsyncRunner.AsyncOptions options = new AsyncRunner.AsyncOptions();
        options.refresh = audioQuery.refresh;

        AsyncRunner.execute(activity, options, new AsyncRunner.AsyncCallback() {
            @Override
            public Object doInBackground(AsyncRunner.QueryContext context) {
                List<AudioDTO> audios = new LinkedList<>();
                List<String> columns = new LinkedList<>();
                columns.add(MediaStore.Audio.Media._ID);
                columns.add(MediaStore.MediaColumns.DISPLAY_NAME);
                columns.add(MediaStore.Audio.Media.TITLE);
                columns.add(MediaStore.Audio.Media.ARTIST);
                columns.add(MediaStore.Audio.Media.ALBUM);
                columns.add(MediaStore.MediaColumns.DATE_ADDED);

                // From Android Q the folder comes from BUCKET_DISPLAY_NAME; earlier versions read
                // the file path in DATA instead. The same check below decides which column is
                // read. The two checks must stay in step, because getColumnIndexOrThrow throws for
                // a column that is not in the projection.
                if (SdkVersion.get() >= android.os.Build.VERSION_CODES.Q) {
                    columns.add(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME);
                } else {
                    columns.add(MediaStore.MediaColumns.DATA);
                }

                // Column and order are concatenated into the SQL order clause, giving
                // "_display_name asc" with the defaults.
                String sortOrder = audioQuery.sortColumn + " " + audioQuery.sortOrder;

                try (Cursor cursor = activity.getApplicationContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns.toArray(new String[columns.size()]), null, null, sortOrder)) {
                    while (cursor.moveToNext()) {
                        AudioDTO item = new AudioDTO();
                        item.id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                        item.displayName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
                        item.title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                        item.artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                        item.album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                        // DATE_ADDED holds seconds, hence the multiplication by 1000 before
                        // formatting.
                        item.addDate = DateFormats.format(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED)) * 1000, "yyyy-MM-dd");

                        // The test is case-insensitive, so "Song.WMA" is skipped too.
                        if (item.displayName.toLowerCase().endsWith(".wma")) {
                            continue;
                        }

                        if (SdkVersion.get() >= android.os.Build.VERSION_CODES.Q) {
                            item.folder = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME));
                        } else {
                            String filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                            // For "/storage/emulated/0/Music/a.mp3" the second-to-last element is
                            // "Music". A path with no slash yields one element and leaves the
                            // folder null, which becomes "0" below.
                            String[] folders = filePath.split("/");

                            if (folders.length > 1) {
                                item.folder = folders[folders.length - 2];
                            }
                        }

                        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, item.id);
                        item.uri = uri.toString();

                        if (StringUtils.isEmpty(item.folder)) {
                            // "0" marks tracks with no folder name, the same marker VideoLoader
                            // uses for videos with no bucket.
                            item.folder = "0";
                        }

                        if (item.displayName.toLowerCase().endsWith(".mp3")) {
                            // Only .mp3 names lose their extension, so "song.mp3" becomes "song".
                            // This runs before the title fallback, so an untitled track gets the
                            // trimmed name.
                            item.displayName = item.displayName.substring(0, item.displayName.lastIndexOf("."));
                        }

                        if (StringUtils.isEmpty(item.title)) {
                            item.title = item.displayName;
                        }

                        if (StringUtils.isEmpty(item.artist)) {
                            item.artist = "unknown";
                        }

                        audios.add(item);
                    }
                }

                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                String rootPath = activity.getCacheDir().getAbsolutePath() + "/thumbnail/";
                File directory = new File(rootPath);

                if (!directory.exists()) {
                    directory.mkdirs();
                }

                for (AudioDTO item : audios) {
                    item.image = rootPath + FormatUtils.md5(item.uri);
                    File thumbnail = new File(item.image);

                    // An existing file means the track was probed before. A non-empty file is a
                    // cached cover and is reused, while a zero-length file marks a track with no
                    // embedded art and clears image.
                    if (thumbnail.exists()) {
                        if (thumbnail.length() == 0) {
                            item.image = null;
                        }
                        continue;
                    }

                    try {
                        retriever.setDataSource(activity, Uri.parse(item.uri));
                        byte[] art = retriever.getEmbeddedPicture();

                        if (art != null) {
                            Bitmap bitmap = BitmapFactory.decodeByteArray(art, 0, art.length);
                            try (FileOutputStream output = new FileOutputStream(thumbnail)) {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, output);
                            }
                        } else {
                            // The empty file records the missing art, so later loads do not call
                            // the retriever for this track again.
                            FileUtils.writeByteArrayToFile(thumbnail, new byte[0]);
                            item.image = null;
                        }
                    } catch (Exception e) {
                        // A failure for one track is logged and the loop goes on; no file is
                        // kept for it.
                        e.printStackTrace();
                        FileUtils.deleteQuietly(thumbnail);
                    }
                }

                try {
                    // The single retriever is released once, after the loop. A failure there is
                    // only logged, and the list is still returned.
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return audios;
            }

            @Override
            public void onResult(Object result) {
                callback.accept((List<AudioDTO>) result);
            }
        });
    }

    public static class AudioQuery {
        public String sortColumn = MediaStore.MediaColumns.DISPLAY_NAME;
        public String sortOrder = "asc";
        public boolean refresh = false;
    }
}
