/*
 * Serves a local content Uri over HTTP so a cast receiver on the same network can stream it.
 * startCasting reads the file's size and display name, packs them with the Uri and a MIME type
 * into intent extras, starts the service and returns the URL the receiver should load. The service
 * starts a CastHttpServer in onCreate, and each onStartCommand turns the extras into a CastRequest
 * added to that server. The URL and the server must agree on the local IP and port 58080, and the
 * last path segment is the URL-encoded display name.
 */
package com.jalriro.cast;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;

import fi.iki.elonen.NanoHTTPD;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import app.util.SystemUtils;
import app.util.ContentInfoUtils;
import app.util.FileHelper;

import server.CastHttpServer;
import server.CastRequest;

public class LocalCastService extends Service {

    private static final String TAG = LocalCastService.class.getSimpleName();

    private CastHttpServer server;

    /**
     * Returns null and shows a toast when the size and name can't both be read, and the service is
     * not started in that case.
     */
    public static String startCasting(Context context, Uri uri) {
        Intent intent = new Intent(context, LocalCastService.class);
        intent.putExtra("videoUri", uri.toString());

        String[] info = ContentInfoUtils.queryColumns(context, uri,
                new String[]{OpenableColumns.SIZE, OpenableColumns.DISPLAY_NAME});

        if (info == null || info.length != 2) {
            Toast.makeText(context, "fail to read file info", Toast.LENGTH_SHORT).show();
            return null;
        }

        // The size column comes back as a string and is parsed to a long here.
        intent.putExtra("fileLength", Long.valueOf(info[0]));
        intent.putExtra("fileName", info[1]);
        intent.putExtra("mimeType", FileHelper.getMimeType(info[1]));
        context.startService(intent);

        return buildServerUrl(context, info[1]);
    }

    /**
     * URLEncoder uses form encoding, so "my video.mp4" becomes "my+video.mp4" in the path.
     */
    private static String buildServerUrl(Context context, String file) {
        try {
            return "http://" + SystemUtils.getLocalIpAddress(context) +
                    ":58080/" +
                    URLEncoder.encode(file, "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Web服务创建");
        try {
            // The server binds to the device's local IP on fixed port 58080; failure stops the
            // service, and onStartCommand then takes no request.
            server = new CastHttpServer(getApplicationContext(), SystemUtils.getLocalIpAddress(this), 58080);
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        } catch (Exception e) {
            e.printStackTrace();
            server = null;
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "web服务死亡");
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set only when onCreate failed to start the server.
        if (server == null) {
            Toast.makeText(this, "fail to start cast server", Toast.LENGTH_SHORT).show();
            return Service.START_NOT_STICKY;
        }

        CastRequest request = new CastRequest();
        request.videoUri = Uri.parse(intent.getStringExtra("videoUri"));
        request.fileName = intent.getStringExtra("fileName");
        // A missing length extra reads as 0.
        request.fileLength = intent.getLongExtra("fileLength", 0L);
        request.mimeType = intent.getStringExtra("mimeType");

        server.addRequest(request);

        Log.d(TAG, "添加视频: " + buildServerUrl(this, request.fileName));

        // Not sticky, so the system does not restart the service on its own after killing it.
        return Service.START_NOT_STICKY;
    }

}
