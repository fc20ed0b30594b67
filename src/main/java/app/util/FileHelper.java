package app.util;

import android.content.Context;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BOMInputStream;

/**
 * File and content Uri helpers: copies, text reads and writes, mime types.
 */
public final class FileHelper {
    private FileHelper() {
    }

    /**
     * Mime type from the extension of a file name, path or URL (query and fragment ignored);
     * null when empty or unknown.
     */
    public static String getMimeType(String nameOrUrl) {
        if (nameOrUrl == null) {
            return null;
        }
        // Drops everything from the first ? or #, so "a/song.MP3?x=1#t" checks "a/song.MP3".
        String name = nameOrUrl.replaceAll("[?#].*$", "");
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot < name.lastIndexOf('/')) {
            return null;
        }
        // Lower-cased so "MP3" and "mp3" look up the same type.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
    }

    /**
     * Writes the file over the document; a SecurityException from the provider reaches the caller
     * as it is.
     */
    public static void copyToUri(Context context, File source, Uri target, Runnable onDone) throws IOException {
        try (OutputStream output = openOutput(context, target)) {
            FileUtils.copyFile(source, output);
        }
        // onDone runs only after the copy succeeded and the stream closed; any exception skips it.
        if (onDone != null) {
            onDone.run();
        }
    }

    public static void copyUriToFile(Context context, Uri source, File target) throws IOException {
        try (InputStream input = openInput(context, source, source.toString())) {
            FileUtils.copyInputStreamToFile(input, target);
        }
    }

    public static void delete(File file) {
        FileUtils.deleteQuietly(file);
    }

    public static void deleteRecursive(File file) {
        FileUtils.deleteQuietly(file);
    }

    /**
     * Makes the parent folder and leaves an empty file.
     */
    public static void prepareFile(File file) throws IOException {
        // Deleting first empties an existing file, since touch alone would keep its content.
        delete(file);
        FileUtils.touch(file);
    }

    /**
     * The display name the provider gives, else the last path segment.
     */
    public static String getFileName(Context context, Uri uri) {
        String[] name = ContentInfoUtils.queryColumns(context, uri, new String[]{OpenableColumns.DISPLAY_NAME});
        // Falls back when the provider gives no row or no name.
        return name != null && name[0] != null ? name[0] : uri.getLastPathSegment();
    }

    public static String readText(Context context, Uri uri) throws IOException {
        return readText(context, uri, uri.toString());
    }

    /**
     * Reads text whose charset is not known: a byte order mark decides, else UTF-8 when the bytes
     * are valid UTF-8, else GB18030.
     */
    public static String readText(Context context, Uri uri, String fileName) throws IOException {
        byte[] bytes;
        try (BOMInputStream input = BOMInputStream.builder().setInputStream(openInput(context, uri, fileName))
                .setByteOrderMarks(ByteOrderMark.UTF_8, ByteOrderMark.UTF_16LE, ByteOrderMark.UTF_16BE).get()) {
            bytes = IOUtils.toByteArray(input);
            // BOMInputStream drops the mark itself, so bytes holds only the text. UTF-8 with a
            // mark also returns here.
            if (input.hasBOM()) {
                return new String(bytes, input.getBOMCharsetName());
            }
        }
        try {
            // REPORT makes invalid bytes throw instead of becoming replacement characters; that is
            // what sends non-UTF-8 text to GB18030. Plain ASCII is valid UTF-8 and stays here.
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return new String(bytes, Charset.forName("GB18030"));
        }
    }

    public static String readString(Context context, Uri uri, String charset) throws IOException {
        try (InputStream input = openInput(context, uri, uri.toString())) {
            // charset is a name such as "UTF-8"; an unknown name throws.
            return IOUtils.toString(input, charset);
        }
    }

    /**
     * Replaces the document's content with the text in UTF-8.
     */
    public static void writeString(Context context, String text, Uri uri) throws IOException {
        try (OutputStream output = openOutput(context, uri)) {
            output.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The asset's text, or "" when it can't be read.
     */
    public static String readAsset(Context context, String name) {
        try (InputStream input = context.getAssets().open(name)) {
            return IOUtils.toString(input, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    private static InputStream openInput(Context context, Uri uri, String name) throws IOException {
        InputStream input = context.getContentResolver().openInputStream(uri);
        // The resolver can return null instead of throwing. This turns that into
        // FileNotFoundException carrying name.
        if (input == null) {
            throw new FileNotFoundException(name);
        }
        return input;
    }

    private static OutputStream openOutput(Context context, Uri uri) throws IOException {
        // "wt" truncates, so shorter content leaves no tail of the old bytes.
        OutputStream output = context.getContentResolver().openOutputStream(uri, "wt");
        if (output == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return output;
    }
}
