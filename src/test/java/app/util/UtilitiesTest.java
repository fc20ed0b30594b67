/*
 * Robolectric tests of utility code: subtitle download through a loopback HTTP server, mime types
 * by extension, charset-aware file reads and writes, and date, duration and size formats. The
 * download test holds its server's reply on a latch, so it can see the progress dialog while the
 * work is pending, then releases the latch and waits with idleUntil for the callback. The default
 * time zone is saved when the test instance is made and restored after each test, because
 * datesAndSizesFormat changes it.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static app.ui.MusicKit.idleUntil;

import android.app.ProgressDialog;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.activity.ActivityHost;
import subtitle.SubtitleDownloader;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    /**
     * Captured at construction, before any test sets its own zone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void backgroundWorkShowsProgressThenDeliversOnUiThread() throws Exception {
        // An in-memory zip with one SRT entry, served as the body for /sub.zip.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("movie.srt"));
            out.write("1\n00:00:01,000 --> 00:00:02,000\nHi\n".getBytes(StandardCharsets.UTF_8));
        }
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 takes a free port, read back through getAddress() to build the URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sub.zip", exchange -> {
            try {
                // Holds the reply until the test counts down, at most ten seconds, so the dialog
                // is still open when checked.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            exchange.sendResponseHeaders(200, zip.size());
            exchange.getResponseBody().write(zip.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            ActivityHost host = Robolectric.buildActivity(ActivityHost.class).setup().get();
            AtomicReference<File> received = new AtomicReference<>();
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            SubtitleDownloader.downloadSubtitle(host, true, base + "/sub.zip", received::set);

            // The call returned while the download waits: the work is off the UI thread.
            ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("Downloading", shadowOf(dialog).getMessage());
            // Releasing lets the server answer; the file then arrives through the callback on the
            // main looper that idleUntil runs.
            release.countDown();
            idleUntil(() -> received.get() != null);
            // The callback gets the extracted entry, named as in the zip, with its text.
            assertEquals("movie.srt", received.get().getName());
            assertTrue(FileUtils.readFileToString(received.get(), "utf-8").contains("Hi"));
            assertTrue(!dialog.isShowing());

            // A failure comes back as the result and is shown as a toast.
            SubtitleDownloader.downloadSubtitle(host, true, base + "/missing.zip", received::set);
            idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            // No context is registered for /missing.zip, so the server answers 404 and the toast
            // starts with that status.
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("download failed: HTTP 404"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void mimeTypesByExtension() {
        // Extension matching ignores case.
        assertEquals("application/x-subrip", FileHelper.getMimeType("Movie.SRT"));
        // Query and fragment are cut before the extension is read, so the ".mp3" inside the query
        // does not count.
        assertEquals("video/x-matroska", FileHelper.getMimeType("https://cdn.example/v/a.mkv?token=1.mp3#t"));
        // A URL with no extension, an empty string and null all give null.
        assertNull(FileHelper.getMimeType("https://cdn.example.com/stream"));
        assertNull(FileHelper.getMimeType(""));
        assertNull(FileHelper.getMimeType(null));
    }

    @Test
    public void textIsWrittenAndReadWithItsCharset() throws Exception {
        ActivityHost context = Robolectric.buildActivity(ActivityHost.class).setup().get();
        File file = new File(context.getFilesDir(), "notes.srt");
        // The file starts longer than the new text, so equal content after writeString shows the
        // old tail was cut off.
        FileUtils.writeStringToFile(file, "a much longer text that is cut", "utf-8");
        Uri uri = Uri.fromFile(file);
        FileHelper.writeString(context, "字幕 one", uri);
        assertEquals("字幕 one", FileUtils.readFileToString(file, "utf-8"));
        assertEquals("字幕 one", FileHelper.readText(context, uri));

        FileUtils.writeByteArrayToFile(file, "中文字幕".getBytes(Charset.forName("GBK")));
        // GBK bytes come back as the same text, so this readText call does not assume UTF-8.
        assertEquals("中文字幕", FileHelper.readText(context, uri, "notes.srt"));
        FileUtils.writeByteArrayToFile(file, new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'o', 'k'});
        assertEquals("ok", FileHelper.readText(context, uri));
        assertEquals("\uFEFFok", FileHelper.readString(context, uri, "utf-8"));
        // A missing asset reads as an empty string rather than an error.
        assertEquals("", FileHelper.readAsset(context, "no-such.js"));
    }

    @Test
    public void datesAndSizesFormat() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        // In UTC+8 the instant 1690848000000 ms, midnight UTC, is 08:00 on the same calendar day,
        // so formatting gives that day and parsing the 08:00 text gives the instant back.
        assertEquals("2023-08-01", DateFormats.format(1690848000000L, "yyyy-MM-dd"));
        assertEquals(1690848000000L, DateFormats.parse("2023-08-01 08:00:00", "yyyy-MM-dd HH:mm:ss").getTime());
        // Text that does not fit the pattern throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> DateFormats.parse("08/01/2023", "yyyy-MM-dd"));

        assertEquals("0:05", FormatUtils.formatDuration(5000));
        // 3661000 ms is 3661 s, so 1 h 1 min 1 s; minutes and seconds get two digits, and under an
        // hour no hour part shows.
        assertEquals("1:01:01", FormatUtils.formatDuration(3661000));
        assertEquals("1024B", FormatUtils.formatFileSize(1024));
        // 1024 stays in bytes, while 1536 gives 1KB, dropping the half.
        assertEquals("1KB", FormatUtils.formatFileSize(1536));
        // 3 << 19 is 1572864 bytes, which is 1.5 MB.
        assertEquals("1.5MB", FormatUtils.formatFileSize(3L << 19));
    }
}
