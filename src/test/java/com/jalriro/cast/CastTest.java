/*
 * Robolectric tests of casting from VideoPlayerActivity: the chooser dialog, a UPnP cast to a
 * UpnpRenderer started on loopback, the LocalCastService HTTP server with byte ranges, and devices
 * listed once each. Each test finds its video in MediaStore by display name, opens the player on
 * that URI and taps the cast button; the chooser's progressView row opens the device list.
 * Robolectric only records service starts, so startCastService builds LocalCastService from the
 * recorded intent. tearDown destroys the player and service and stops the renderers, so each test
 * starts clear.
 */
package com.jalriro.cast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static app.ui.MusicKit.idleUntil;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import com.jalriro.juicer.view.JListView;
import com.jalriro.player.VideoPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import app.cast.base.CastViewIds;
import app.run.MediaStoreStandIn;
import app.player.ViewIds;
import renderer.UpnpRenderer;

@RunWith(RobolectricTestRunner.class)
public class CastTest {
    /**
     * Device type for a second started device that is not a renderer, which the device list must
     * leave out.
     */
    private static final String MEDIA_SERVER = "urn:schemas-upnp-org:device:MediaServer:1";
    /**
     * Envelope start shared by both expected AVTransport calls; the action name follows it.
     */
    private static final String SOAP_HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope"
            + " xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
            + "<s:Body><u:";
    private static final String AVT = " xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">";

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<VideoPlayerActivity> player;
    private ServiceController<LocalCastService> service;

    @Before
    public void setUp() {
        // The search goes out on loopback only.
        System.setProperty("tplayer.ssdp.interface", "127.0.0.1");
        MediaStoreStandIn.install();
    }

    @After
    public void tearDown() {
        // Null when a test never opened a player or started the service.
        if (player != null) {
            player.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
        UpnpRenderer.stop();
    }

    @Test
    public void chooserOffersChromecastDlnaAndClose() {
        Dialog chooser = tapCastButton(openPlayer(video("Big_Bunny.mp4")));

        // In the chooser the titleView id holds the first option and progressView the DLNA one.
        assertEquals("Chromecast", text(chooser, CastViewIds.titleView));
        assertEquals("DLNA", text(chooser, CastViewIds.progressView));
        chooser.findViewById(CastViewIds.closeButton).performClick();
        assertFalse(chooser.isShowing());
    }

    @Test
    public void dlnaCastsLocalVideoServedWithRanges() throws Exception {
        UpnpRenderer.start(UpnpRenderer.RENDERER);
        JListView devices = openDeviceList(openPlayer(video("Big_Bunny.mp4")));
        // Discovery finishes off the main thread, so the test waits until the one renderer is
        // listed.
        idleUntil(() -> devices.getAdapter().getCount() == 1);
        assertEquals("Stand-in MediaRenderer", devices.getAdapter().getItem(0).data.getString("subtitle"));

        // Picking the renderer sends SetAVTransportURI and then Play, recorded in order in
        // soapCalls, each as the quoted action, a newline and the envelope.
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        idleUntil(() -> "cast success".equals(ShadowToast.getTextOfLatestToast()));

        // The sent URI is the cast server address plus the file name; it only answers after
        // startCastService runs the queued service.
        String url = "http://127.0.0.1:58080/Big_Bunny.mp4";
        assertEquals(Arrays.asList(
                "\"urn:schemas-upnp-org:service:AVTransport:1#SetAVTransportURI\"\n" + SOAP_HEAD + "SetAVTransportURI" + AVT
                        + "<InstanceID>0</InstanceID><CurrentURI>" + url + "</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>"
                        + "</u:SetAVTransportURI></s:Body></s:Envelope>",
                "\"urn:schemas-upnp-org:service:AVTransport:1#Play\"\n" + SOAP_HEAD + "Play" + AVT
                        + "<InstanceID>0</InstanceID><Speed>1</Speed></u:Play></s:Body></s:Envelope>"), UpnpRenderer.soapCalls);

        startCastService();
        // The range end is inclusive, so bytes=100-199 returns 100 bytes from offset 100 with
        // status 206.
        HttpURLConnection conn = request(url, "GET", "bytes=100-199");
        assertEquals(206, conn.getResponseCode());
        assertArrayEquals(Arrays.copyOfRange(file("Big_Bunny.mp4"), 100, 200), conn.getInputStream().readAllBytes());
    }

    @Test
    public void chromecastRouteStopsAtCastContextHere() {
        Dialog chooser = tapCastButton(openPlayer(video("Big_Bunny.mp4")));
        // CastContext got past the OptionsProvider and stops at the missing Play services module.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(
                "init chromecast failed: com.google.android.gms.cast.framework.ModuleUnavailableException"));

        // Tapping the first row still closes the chooser after the failed init.
        chooser.findViewById(CastViewIds.titleView).performClick();
        assertFalse(chooser.isShowing());
    }

    @Test
    public void castServerAnswersRangesWholeFilesAndUnknownNames() throws Exception {
        // startCasting returns the URL and records the service start; nothing answers until
        // startCastService runs it.
        String url = LocalCastService.startCasting(app, video("Apple_Tour.mp4"));
        startCastService();
        byte[] bytes = file("Apple_Tour.mp4");
        int len = bytes.length;

        HttpURLConnection whole = request(url, "GET", null);
        assertEquals(200, whole.getResponseCode());
        assertEquals("bytes", whole.getHeaderField("Accept-Ranges"));
        assertEquals("video/mp4", whole.getContentType());
        assertArrayEquals(bytes, whole.getInputStream().readAllBytes());

        HttpURLConnection head = request(url, "HEAD", "bytes=10-19");
        assertEquals(206, head.getResponseCode());
        // HEAD returns only headers: 10-19 is inclusive, giving length 10, with the file length
        // after the slash.
        assertEquals("bytes 10-19/" + len, head.getHeaderField("Content-Range"));
        assertEquals(10, head.getContentLength());

        HttpURLConnection tail = request(url, "GET", "bytes=" + (len - 5) + "-");
        assertEquals(206, tail.getResponseCode());
        // An open-ended range runs to the last byte; with len 1000 it would read "bytes
        // 995-999/1000".
        assertEquals("bytes " + (len - 5) + "-" + (len - 1) + "/" + len, tail.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(bytes, len - 5, len), tail.getInputStream().readAllBytes());

        // Only the cast file's name is served, so another name gets 404.
        assertEquals(404, request(url.replace("Apple_Tour", "Other"), "GET", null).getResponseCode());

        // With the port taken by another program the service says so and takes no request.
        service.destroy();
        // Opening the socket succeeds once the first service is destroyed, and it holds the port
        // the cast URL uses.
        try (ServerSocket taken = new ServerSocket(58080)) {
            LocalCastService.startCasting(app, video("Apple_Tour.mp4"));
            startCastService();
            // With the port held, the service shows this toast instead of serving.
            assertEquals("fail to start cast server", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void deviceListKeepsRenderersOnlyOncePerLocationAfterReplay() throws Exception {
        String renderer = UpnpRenderer.start(UpnpRenderer.RENDERER);
        UpnpRenderer.start(MEDIA_SERVER);
        VideoPlayerActivity activity = openPlayer(video("Big_Bunny.mp4"));
        // Each started device has its description.xml fetched once, two in all.
        idleUntil(() -> descriptionFetches() == 2);

        // Another video in the same player: its cast button searches again with a new control point.
        player.newIntent(new Intent(Intent.ACTION_VIEW, video("Apple_Tour.mp4")));
        idleUntil(() -> descriptionFetches() == 4);
        // A short real pause lets results of the second search reach the list before it is read.
        Thread.sleep(300);

        JListView devices = openDeviceList(activity);
        // Only the renderer is listed, and only once, although the search ran twice and the media
        // server answered too; its location is the base URL from start plus /description.xml.
        assertEquals(1, devices.getAdapter().getCount());
        assertEquals("Renderer Works", devices.getAdapter().getItem(0).data.getString("title"));
        assertEquals(renderer + "/description.xml",
                ((org.cybergarage.upnp.Device) devices.getAdapter().getItem(0).data.get("device")).getLocation());
    }

    private VideoPlayerActivity openPlayer(Uri video) {
        // Kept in the field so tearDown can destroy it and newIntent reaches the same activity.
        player = Robolectric.buildActivity(VideoPlayerActivity.class, new Intent(Intent.ACTION_VIEW, video)).setup();
        return player.get();
    }

    private Dialog tapCastButton(VideoPlayerActivity activity) {
        activity.findViewById(ViewIds.castButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private JListView openDeviceList(VideoPlayerActivity activity) {
        // The progressView row opens the device list dialog; idling lets it show before it is
        // read.
        tapCastButton(activity).findViewById(CastViewIds.progressView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        JListView list = ShadowDialog.getLatestDialog().findViewById(CastViewIds.deviceList);
        assertNotNull(list);
        return list;
    }

    /** Runs the service the app asked for, as Robolectric only records the start. */
    private void startCastService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocalCastService.class.getName(), started.getComponent().getClassName());
        // Runs create and then onStartCommand with the recorded intent, so the service gets the
        // intent the app sent.
        service = Robolectric.buildService(LocalCastService.class, started).create().startCommand(0, 1);
    }

    private static long descriptionFetches() {
        // Counts recorded requests equal to "GET /description.xml", one per device fetch.
        return UpnpRenderer.requests.stream().filter("GET /description.xml"::equals).count();
    }

    private static HttpURLConnection request(String url, String method, String range) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        if (range != null) {
            conn.setRequestProperty("Range", range);
        }
        return conn;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static byte[] file(String name) throws Exception {
        // Reads from the test resources relative to the working directory; these are the bytes the
        // cast server responses are checked against.
        return Files.readAllBytes(new File("src/test/resources/media/Movies/" + name).toPath());
    }

    private Uri video(String name) {
        try (Cursor c = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media._ID}, MediaStore.Video.Media.DISPLAY_NAME + "=?", new String[]{name}, null)) {
            // Fails the test if no video has that display name, then builds the content URI from
            // its _ID.
            assertTrue(c.moveToFirst());
            return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
        }
    }
}
