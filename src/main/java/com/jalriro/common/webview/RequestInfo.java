/*
 * Describes one captured web request: its url, the page it came from, the request headers, a
 * redirect flag, and a content type filled in later from a response. getGroup turns this into a
 * category string used as a key by RequestMonitor.groupByType. The checks run in a fixed order:
 * registered matchers, the Accept header, the request Content-Type, the response content type, the
 * path extension, a Range header, the redirect flag, then substring tests on the whole url, with
 * "XHR" as the fallback. Equality and hashing use only the url. responseContentType is written
 * from a HeaderUtils callback through synchronized accessors.
 */
package com.jalriro.common.webview;

import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import app.util.ContentInfoUtils;
import app.util.FormatUtils;
import app.util.HeaderUtils;

public final class RequestInfo implements Serializable
{
    /**
     * Extensions are first matched at the end of the url path, then anywhere in the full url as a
     * weaker fallback.
     */
    private static final String[] VideoFormats =
            {".m3u8", ".ts", ".mpd", ".mp4", ".webm", ".avi", ".mkv", ".wmv", ".flv", ".rmvb", ".mov"};
    private static final String[] AudioFormats =
            {".mp3", ".wma", ".m4a", ".wav", ".flac"};
    private static final String[] ImageFormats =
            {".png", ".jpg", ".jpeg", ".gif", ".svg", ".bmp", ".webp", ".tiff", ".ico"};
    private static final String[] FontFormats =
            {".woff", ".woff2", ".ttf", ".eot", "otf"};
    private static final String[] DocFormats =
            {".html", ".htm", ".shtml", ".stm", ".shtm", ".jsp", ".asp", ".aspx", ".php", ".cgi", ".perl"};

    /**
     * These are plain substrings, so any url containing them anywhere, including the query, counts
     * as a fuzzy video.
     */
    private static final String[] FuzzyVideos = {
            "/hls/", "/dash/",
            "/m3u8/", "/mpd/",
            "/master.", "m3u8", "mpd", "mp4"
    };

    /**
     * This list is shared by every instance and is checked before any header or extension.
     */
    protected static List<Matcher> matcherList = new LinkedList<>();

    public String url;
    public String pageUrl;
    public Map<String, String> headers;
    public boolean isRedirect;

    public String responseContentType;

    private boolean checkFormats(String[] formats, String path)
    {
        for (String fmt : formats)
        {
            // The match is case-sensitive: "/clip.MP4" does not end with ".mp4".
            if (path.endsWith(fmt))
            {
                return true;
            }
        }
        return false;
    }

    private boolean checkFormatsFuzzy(String[] formats)
    {
        for (String fmt : formats)
        {
            // The whole url is searched, query included. Example: "/watch?f=clip.mp4" matches
            // ".mp4".
            if (url.contains(fmt))
            {
                return true;
            }
        }
        return false;
    }

    private synchronized String getResponseContentType()
    {
        return responseContentType;
    }

    private synchronized void setResponseContentType(String contentType)
    {
        // A null type keeps the previous value. Lowercasing lets the lowercase substring checks in
        // getGroup match regardless of how the server cased the header.
        if (contentType != null)
        {
            responseContentType = contentType.toLowerCase();
        }
    }

    @Override
    public boolean equals(@Nullable Object o)
    {
        if (o instanceof RequestInfo)
        {
            // Two requests with the same url are equal even when their pages or headers differ.
            return ((RequestInfo) o).url.equals(this.url);
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return url.hashCode();
    }

    public String getGroup()
    {
        // Only Video matchers produce a result; a match of another type falls through to the next
        // matcher and then to the header checks.
        for (Matcher matcher : matcherList)
        {
            if (FormatUtils.matchesPattern(matcher.siteMatcher, pageUrl) &&
                    FormatUtils.matchesPattern(matcher.ruleMatcher, url))
            {
                switch (matcher.type)
                {
                    case Video:
                    {
                        return "Video";
                    }
                }
            }
        }

        {
            // headers must be non-null, which RequestMonitor guarantees. The check order matters:
            // an Accept of "text/html,image/webp" gives Doc, not Image.
            String accept = headers.get("Accept");
            if (StringUtils.isNotEmpty(accept))
            {
                if (accept.contains("text/html"))
                {
                    return "Doc";
                }
                if (accept.contains("text/css"))
                {
                    return "CSS";
                }
                if (accept.contains("image/"))
                {
                    return "Image";
                }
                if (accept.contains("javascript"))
                {
                    return "JS";
                }
                if (accept.contains("video/") ||
                        accept.contains("application/x-mpegurl") ||
                        accept.contains("application/vnd.apple.mpegurl"))
                {
                    return "Video";
                }
                if (accept.contains("audio/"))
                {
                    return "Audio";
                }
            }
        }

        {
            String contentType = headers.get("Content-Type");
            if (StringUtils.isNotEmpty(contentType))
            {
                if (contentType.contains("video/") ||
                        contentType.contains("application/x-mpegurl") ||
                        contentType.contains("application/vnd.apple.mpegurl"))
                {
                    return "Video";
                }
                if (contentType.contains("audio/"))
                {
                    return "Audio";
                }
                if (contentType.contains("image/"))
                {
                    return "Image";
                }
            }
        }

        {
            // This value is null until readResponseContentType's callback stores it, so the same
            // request can be grouped differently before and after.
            String contentType = getResponseContentType();
            if (StringUtils.isNotEmpty(contentType))
            {
                if (contentType.contains("video/") ||
                        contentType.contains("application/x-mpegurl") ||
                        contentType.contains("application/vnd.apple.mpegurl"))
                {
                    return "Video";
                }
                if (contentType.contains("audio/"))
                {
                    return "Audio";
                }
                if (contentType.contains("image/"))
                {
                    return "Image";
                }
            }
        }

        // A url with an empty path is grouped as Doc.
        String path = ContentInfoUtils.parseUri(url).getPath();
        if (StringUtils.isEmpty(path))
        {
            return "Doc";
        }
        if (path.endsWith(".css"))
        {
            return "CSS";
        }
        if (path.endsWith(".js"))
        {
            return "JS";
        }
        if (checkFormats(DocFormats, path))
        {
            return "Doc";
        }
        if (checkFormats(FontFormats, path))
        {
            return "Font";
        }
        if (checkFormats(ImageFormats, path))
        {
            return "Image";
        }
        if (checkFormats(VideoFormats, path))
        {
            return "Video";
        }
        if (checkFormats(AudioFormats, path))
        {
            return "Audio";
        }
        // A Range header on a path with no known extension is grouped as Video.
        if (headers.containsKey("Range"))
        {
            return "Video";
        }
        if (isRedirect)
        {
            return "Redirect";
        }

        // The substring fallbacks run only after the redirect check, so a redirect is never
        // regrouped by a substring in its url.
        if (checkFormatsFuzzy(VideoFormats))
        {
            return "Video";
        }
        if (checkFormatsFuzzy(AudioFormats))
        {
            return "Audio";
        }
        if (checkFormatsFuzzy(ImageFormats))
        {
            return "Image";
        }

        return "XHR";
    }

    public boolean isFuzzyVideo()
    {
        return checkFormatsFuzzy(FuzzyVideos);
    }

    public void readResponseContentType()
    {
        // The url and the request headers are passed to HeaderUtils.readHeaders. Any failure
        // inside the callback is printed and leaves the stored type unchanged.
        HeaderUtils.readHeaders(url, headers, responseHeaders ->
        {
            try
            {
                setResponseContentType((String) responseHeaders.get("Content-Type"));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        });
    }

    /**
     * siteMatcher is tested against pageUrl and ruleMatcher against url, and both must match.
     */
    protected static class Matcher implements Serializable
    {
        private MatcherType type;
        private String siteMatcher;
        private String ruleMatcher;

        public Matcher(MatcherType type, String siteMatcher, String ruleMatcher)
        {
            this.type = type;
            this.siteMatcher = siteMatcher;
            this.ruleMatcher = ruleMatcher;
        }
    }
}
