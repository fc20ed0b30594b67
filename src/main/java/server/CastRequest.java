package server;

import android.net.Uri;

/**
 * One local video offered by CastHttpServer under its file name.
 */
public class CastRequest {
    public Uri videoUri;

    /**
     * The key in the server's map and the URL path after '/'.
     */
    public String fileName;

    /**
     * 0 or less makes the server send the file chunked, without ranges.
     */
    public long fileLength;

    public String mimeType;
}
