// Stands in for the system MediaStore provider (authority "media") in tests and runs: serves the video and audio files of a folder.
package app.run;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import app.util.FileHelper;

/**
 * A copy of the folder is put on the device's external storage and indexed in an in-memory
 * SQLite table with MediaStore's column names, so selections and sort orders are evaluated as the
 * real provider does. Sizes, dates and tags come from the files, video durations and
 * dimensions from ffprobe, audio tags through jaudiotagger. Files at the top of the folder
 * have no bucket (null BUCKET_DISPLAY_NAME). A changed or removed file is read again on the next
 * query. Ids follow the files' path order. openFile opens the file itself in any mode; delete
 * removes rows and files.
 */
public class MediaStoreStandIn extends ContentProvider {
    private static File source;

    static {
        Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
    }

    private SQLiteDatabase db;
    private File root;

    /**
     * Copies the folder's files to external storage and registers the provider under "media".
     */
    public static MediaStoreStandIn install(File folder) {
        source = folder;
        return Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    /**
     * Serves src/test/resources/media.
     */
    public static MediaStoreStandIn install() {
        return install(new File("src/test/resources/media"));
    }

    /**
     * The storage folder that holds the served copies.
     */
    public File getRoot() {
        return root;
    }

    @Override
    public boolean onCreate() {
        root = Environment.getExternalStorageDirectory();
        try {
            FileUtils.copyDirectory(source, root);
        } catch (IOException e) {
            throw new IllegalStateException("cannot copy " + source, e);
        }
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, media_type INTEGER, _data TEXT,"
                + " _display_name TEXT, title TEXT, artist TEXT, album TEXT, _size INTEGER, date_added INTEGER,"
                + " date_modified INTEGER, mime_type TEXT, duration INTEGER, width INTEGER, height INTEGER,"
                + " resolution TEXT, bucket_display_name TEXT)");
        List<File> files = new ArrayList<>(FileUtils.listFiles(root, null, true));
        files.sort(null);
        for (File file : files) {
            ContentValues values = describe(file);
            if (values != null) {
                // MediaStore sets date_added when it first indexes a file; here it is the file's
                // modification time, in seconds like the real column.
                values.put("date_added", file.lastModified() / 1000);
                db.insert("files", null, values);
            }
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        refresh();
        List<String> args = new ArrayList<>();
        String where = scope(uri, selection, selectionArgs, args);
        // Only the sixteen columns created above exist, so a projection, selection or sort order
        // naming another MediaStore column throws an SQL error here.
        return db.query("files", projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        List<String> args = new ArrayList<>();
        String where = scope(uri, null, null, args);
        try (Cursor cursor = db.query("files", new String[]{"mime_type"}, where, args.toArray(new String[0]), null, null, null)) {
            // A collection Uri gives null here, while MediaStore answers it with a
            // vnd.android.cursor.dir type.
            return cursor.getCount() == 1 && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> args = new ArrayList<>();
        String where = scope(uri, null, null, args);
        try (Cursor cursor = db.query("files", new String[]{"_data"}, where, args.toArray(new String[0]), null, null, null)) {
            if (ContentUris.parseId(uri) < 0 || !cursor.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        String where = scope(uri, selection, selectionArgs, args);
        try (Cursor cursor = db.query("files", new String[]{"_data"}, where, args.toArray(new String[0]), null, null, null)) {
            while (cursor.moveToNext()) {
                new File(cursor.getString(0)).delete();
            }
        }
        return db.delete("files", where, args.toArray(new String[0]));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // MediaStore itself accepts inserts and updates; this provider rejects both.
        throw new UnsupportedOperationException("the stand-in serves existing files only: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the stand-in serves existing files only: " + uri);
    }

    /**
     * The rows a Uri names (external/video/media[/id], external/audio/media[/id], external/file[/id])
     * and the selection, if any; their arguments are added to args.
     */
    private String scope(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        List<String> segments = uri.getPathSegments();
        String where = "1=1";
        if (segments.size() > 1 && segments.get(1).equals("video")) {
            where = "media_type=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        } else if (segments.size() > 1 && segments.get(1).equals("audio")) {
            where = "media_type=" + MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
        }
        String last = uri.getLastPathSegment();
        if (last != null && last.matches("\\d+")) {
            where += " AND _id=?";
            args.add(last);
        }
        if (selection != null) {
            where = "(" + where + ") AND (" + selection + ")";
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }
        return where;
    }

    /**
     * Reads again the files that changed since they were indexed and drops the removed ones.
     */
    private void refresh() {
        try (Cursor cursor = db.query("files", new String[]{"_id", "_data", "_size", "date_modified"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                File file = new File(cursor.getString(1));
                String[] id = {cursor.getString(0)};
                if (!file.exists()) {
                    db.delete("files", "_id=?", id);
                } else if (file.length() != cursor.getLong(2) || file.lastModified() / 1000 != cursor.getLong(3)) {
                    db.update("files", describe(file), "_id=?", id);
                }
            }
        }
    }

    /**
     * The row of a video or audio file, or null for other files.
     */
    private ContentValues describe(File file) {
        String name = file.getName();
        String type = FileHelper.getMimeType(name);
        if (type == null || !type.startsWith("video/") && !type.startsWith("audio/")) {
            return null;
        }
        boolean video = type.startsWith("video/");
        ContentValues values = new ContentValues();
        values.put("media_type", video ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO : MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO);
        values.put("_data", file.getAbsolutePath());
        values.put("_display_name", name);
        values.put("title", name.substring(0, name.lastIndexOf('.')));
        values.put("_size", file.length());
        values.put("date_modified", file.lastModified() / 1000);
        values.put("mime_type", type);
        File parent = file.getParentFile();
        boolean top = parent.equals(root);
        values.put("bucket_display_name", top ? null : parent.getName());
        if (video) {
            long[] info = probeVideo(file);
            values.put("duration", info[0]);
            values.put("width", info[1]);
            values.put("height", info[2]);
            values.put("resolution", info[1] > 0 ? info[1] + "\u00d7" + info[2] : null);
        } else {
            readAudio(file, values);
        }
        return values;
    }

    /**
     * Title, artist and album from the audio file's tags.
     */
    private static void readAudio(File file, ContentValues values) {
        try {
            Tag tag = AudioFileIO.read(file).getTag();
            if (tag != null) {
                if (!tag.getFirst(FieldKey.TITLE).isEmpty()) {
                    values.put("title", tag.getFirst(FieldKey.TITLE));
                }
                values.put("artist", tag.getFirst(FieldKey.ARTIST).isEmpty() ? null : tag.getFirst(FieldKey.ARTIST));
                values.put("album", tag.getFirst(FieldKey.ALBUM).isEmpty() ? null : tag.getFirst(FieldKey.ALBUM));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * {duration ms, width, height} of the first video stream as Debian's ffprobe reads them; zeros
     * when it can't.
     */
    private static long[] probeVideo(File file) {
        long[] info = new long[3];
        try {
            Process probe = new ProcessBuilder("/usr/bin/ffprobe", "-v", "error", "-select_streams", "v:0",
                    "-show_entries", "stream=width,height:format=duration", "-of", "csv=p=0", file.getPath()).start();
            String[] lines = IOUtils.toString(probe.getInputStream(), StandardCharsets.UTF_8).trim().split("\n");
            String[] size = lines[0].split(",");
            info[0] = Math.round(Double.parseDouble(lines[1]) * 1000);
            info[1] = Long.parseLong(size[0]);
            info[2] = Long.parseLong(size[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }
}
