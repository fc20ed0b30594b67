package app.player;

import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.drm.DrmSessionManagerProvider;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.rtsp.RtspMediaSource;
import com.google.android.exoplayer2.upstream.ContentDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.jalriro.player.dto.VideoPlayListItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class StreamMediaSourceFactory implements MediaSourceFactory {

    private Context context;

    public StreamMediaSourceFactory(Context context) {
        this.context = context;
    }

    @Override
    public MediaSource createMediaSource(final MediaItem item) {
        MediaItem.LocalConfiguration config = item.localConfiguration;
        // The item must have a local configuration whose tag is a VideoPlayListItem. On the HTTP
        // path its headers are read each time a data source is created.
        VideoPlayListItem playListItem = (VideoPlayListItem) config.tag;
        final Uri uri = config.uri;
        List<MediaItem.SubtitleConfiguration> subs = config.subtitleConfigurations;

        BaseMediaSource source = null;
        // Plain case-sensitive prefix tests on the full URI string pick the local branches.
        if (uri.toString().startsWith("file://")) {
            //FileDataSource
            source = new ProgressiveMediaSource.Factory(
                    new FileDataSource.Factory()).createMediaSource(item);
        } else if (uri.toString().startsWith("content://")) {
            //ContentDataSource
            source = new ProgressiveMediaSource.Factory(new DataSource.Factory() {
                @Override
                public DataSource createDataSource() {
                    return new ContentDataSource(context);
                }
            }).createMediaSource(item);
        } else {
            //other http source datasource
            DataSource.Factory httpSourceFactory = new DataSource.Factory() {
                @Override
                public DataSource createDataSource() {
                    // Headers are rebuilt every time ExoPlayer asks for a data source, so the
                    // cookies read below are current at that moment.
                    Map<String, String> headers = new HashMap<>();

                    //请求头
                    String userAgent = null;
                    if (playListItem.headers != null) {
                        for (String key : playListItem.headers.keySet()) {
                            // User-Agent is kept out of the header map and passed through
                            // setUserAgent instead. The match is exact, so a key spelled
                            // user-agent goes in as an ordinary header.
                            if (key.equals("User-Agent")) {
                                userAgent = playListItem.headers.get(key);
                                continue;
                            }

                            headers.put(key, playListItem.headers.get(key));
                        }
                    }

                    //cookies
                    try {
                        // Cookies stored by the WebView cookie store for this URL are sent with
                        // the stream request. Any failure is printed, and the request goes ahead
                        // without cookies.
                        String cookies = CookieManager.getInstance().getCookie(uri.toString());
                        if (StringUtils.isNotEmpty(cookies)) {
                            headers.put("Cookie", cookies);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory();
                    factory.setUserAgent(userAgent);
                    factory.setDefaultRequestProperties(headers);
                    // Allows redirects to switch between http and https; both connect and read
                    // time out after 30 s.
                    factory.setAllowCrossProtocolRedirects(true);
                    factory.setConnectTimeoutMs(30 * 1000);
                    factory.setReadTimeoutMs(30 * 1000);
                    return factory.createDataSource();
                }
            };

            String lowerPath = uri.getPath().toLowerCase();
            if (lowerPath.endsWith(".m3u8")) {
                //hls
                source = new HlsMediaSource.Factory(httpSourceFactory).createMediaSource(item);
            } else if (lowerPath.endsWith(".mpd")) {
                //dash
                source = new DashMediaSource.Factory(httpSourceFactory).createMediaSource(item);
            } else if (uri.toString().startsWith("rtsp://")) {
                //rtsp
                source = new RtspMediaSource.Factory().createMediaSource(item);
            } else {
                //common progressive
                source = new ProgressiveMediaSource.Factory(httpSourceFactory).createMediaSource(item);
            }
        }

        // Only the first subtitle entry is used; any later entries are ignored.
        if (subs != null && !subs.isEmpty()) {

            //SingleSampleMediaSource.Factory
            DataSource.Factory subtitleSourceFactory = new DataSource.Factory() {
                @Override
                public DataSource createDataSource() {
                    // Subtitles are read through a plain FileDataSource, so the subtitle URI has
                    // to point at a local file.
                    return new FileDataSource();
                }
            };
            // The second argument is the durationUs passed to SingleSampleMediaSource.
            MediaSource subtitleSource = new SingleSampleMediaSource.Factory(subtitleSourceFactory).createMediaSource(subs.get(0), 0);

            // The merged source plays both in parallel, so the subtitle track sits alongside the
            // media's own tracks.
            return new MergingMediaSource(source, subtitleSource);
        }

        //return source
        return source;
    }

    @Override
    public MediaSource.Factory setDrmSessionManagerProvider(DrmSessionManagerProvider drmSessionManagerProvider) {
        return null;
    }

    @Override
    public MediaSource.Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
        return null;
    }

    @Override
    public int[] getSupportedTypes() {
        // An empty array reports no supported content types.
        return new int[0];
    }
}
