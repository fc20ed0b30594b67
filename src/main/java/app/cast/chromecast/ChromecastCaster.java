/*
 * Casts the resolved media URL to a Chromecast device through the Google Cast framework. The
 * constructor adds a hidden MediaRouteButton to the given container, then registers a cast-state
 * listener and a session listener on the shared CastContext. Device choice starts from
 * clickRouteButton. When the framework reports a started session, the listener resolves the URL
 * and loads it on that session's RemoteMediaClient from the start. release unregisters both
 * listeners and drops the CastContext, resume runs init again only after a release, and the
 * connected flag follows session start, resume and end.
 */
package app.cast.chromecast;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

import app.cast.base.BaseCaster;

import app.util.FileHelper;

/**
 * Chromecast 投屏
 */
public class ChromecastCaster extends BaseCaster {
    private static final String logTag = "a";

    /**
     * Written by the session callbacks and read through isConnected; volatile so the reader sees
     * the latest write.
     */
    private volatile boolean connected = false;

    private ViewGroup container;

    private MediaRouteButton routeButton;

    private CastContext castContext;

    private SessionManagerListener<com.google.android.gms.cast.framework.Session> sessionListener;

    private CastStateListener stateListener;

    public ChromecastCaster(Context context, ViewGroup container, Supplier<String> urlSupplier) {
        super(context, urlSupplier);

        this.container = container;
        // 按钮本身会被隐藏，之后要触发设备选择则需要代码触发按钮的点击事件 @see clickRouteButton
        this.routeButton = new MediaRouteButton(context);
        this.routeButton.setVisibility(View.GONE);
        // Though hidden, the button is still placed in the container so it belongs to the view
        // hierarchy.
        container.addView(this.routeButton);
        // An init failure only shows a toast; the caster is still built, but with no CastContext
        // or listeners registered.
        try {
            this.initCast();
        } catch (Exception e) {
            Toast.makeText(context, "init chromecast failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    private void initCast() {
        // Ties the hidden button to the cast framework so clicking it offers Cast devices.
        CastButtonFactory.setUpMediaRouteButton(this.context, this.routeButton);

        // Shared framework instance: listeners added to it outlive this object unless release
        // removes them.
        this.castContext = CastContext.getSharedInstance(context);
        // 当前投屏状态变化
        this.stateListener = new CastStateListener() {
            @Override
            public void onCastStateChanged(final int newState) {
                Log.d(logTag, "Chromecast投屏onCastStateChanged=" + newState);
            }
        };
        // 投屏设备会话监听
        this.sessionListener = new SessionManagerListener<com.google.android.gms.cast.framework.Session>() {
            @Override
            public void onSessionStarting(@NonNull com.google.android.gms.cast.framework.Session session) {
                Log.d(logTag, "Chromecast投屏onSessionStarting");
            }

            @Override
            public void onSessionStarted(@NonNull com.google.android.gms.cast.framework.Session session, @NonNull String sessionId) {
                Log.d(logTag, "Chromecast投屏onSessionStarted=" + sessionId);
                // Marked connected before the URL check, so it stays true even when nothing is
                // loaded.
                connected = true;

                // Resolving may start the local cast service for a non-http source, and the MIME
                // type is derived before the empty check.
                String mediaUrl = resolveUrl();
                String mediaType = FileHelper.getMimeType(mediaUrl);

                if (StringUtils.isEmpty(mediaUrl)) {
                    return;
                }

                // The listener is typed on the generic Session, so the cast session is reached by
                // this downcast.
                CastSession castSession = (CastSession) session;
                RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
                // Without a media client the session stays open but nothing plays; only a toast
                // reports it.
                if (null != remoteMediaClient) {
                    MediaInfo.Builder builder=new MediaInfo.Builder(mediaUrl);
                    // Buffered means on-demand content with a known length rather than a live
                    // stream.
                    builder.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED);
                    builder.setContentType(mediaType);
                    MediaInfo mediaInfo=builder.build();
                    // buffering start position [second]
                    long startPositionSec = 0;
                    // Start playing after loading
                    remoteMediaClient.load(mediaInfo, true, startPositionSec * 1000);
                    Log.d(logTag, "Chromecast投屏 mediaUrl=" + mediaUrl);
                    Toast.makeText(context, "cast success", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "fail to get remoteMediaClient", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onSessionStartFailed(@NonNull com.google.android.gms.cast.framework.Session session, int error) {
                Log.d(logTag, "Chromecast投屏onSessionStartFailed=" + error);
            }

            @Override
            public void onSessionEnding(@NonNull com.google.android.gms.cast.framework.Session session) {
                Log.d(logTag, "Chromecast投屏onSessionEnding");
            }

            @Override
            public void onSessionEnded(@NonNull com.google.android.gms.cast.framework.Session session, int error) {
                Log.d(logTag, "Chromecast投屏onSessionEnded=" + error);
                // Only an ended session clears the flag; a suspended one leaves it true.
                connected = false;
            }

            @Override
            public void onSessionResuming(@NonNull com.google.android.gms.cast.framework.Session session, @NonNull String sessionId) {
                Log.d(logTag, "Chromecast投屏onSessionResuming=" + sessionId);
            }

            @Override
            public void onSessionResumed(@NonNull com.google.android.gms.cast.framework.Session session, boolean wasSuspended) {
                Log.d(logTag, "Chromecast投屏onSessionResumed=" + wasSuspended);
                connected = true;
            }

            @Override
            public void onSessionResumeFailed(@NonNull com.google.android.gms.cast.framework.Session session, int error) {
                Log.d(logTag, "Chromecast投屏onSessionResumeFailed=" + error);
            }

            @Override
            public void onSessionSuspended(@NonNull com.google.android.gms.cast.framework.Session session, int reason) {
                Log.d(logTag, "Chromecast投屏onSessionSuspended=" + reason);
            }
        };

        // Both listeners stay on the shared CastContext until release removes them.
        this.castContext.addCastStateListener(this.stateListener);
        this.castContext.getSessionManager().addSessionManagerListener(this.sessionListener);

        Log.d(logTag, "Chromecast投屏初始化");
    }

    /**
     * 资源释放和销毁
     */
    public void release() {
        // The null check makes a second release a no-op, and the nulled field is what resume
        // tests.
        if (null != this.castContext) {
            this.castContext.removeCastStateListener(this.stateListener);
            this.castContext.getSessionManager().removeSessionManagerListener(this.sessionListener);
            this.castContext = null;
            Log.d(logTag, "Chromecast投屏销毁");
        }
    }

    /**
     * Registers again after release; an init that failed before is not retried.
     */
    public void resume() {
        // castContext is set before stateListener is created, so this pair is only true after a
        // release; while registered, resume does nothing.
        if (null == this.castContext && null != this.stateListener) {
            this.initCast();
        }
    }

    public boolean isConnected() {
        return this.connected;
    }

    public void clickRouteButton() {
        // Clicking the hidden button is the only shown way to open the framework's device chooser.
        this.routeButton.performClick();
    }
}
