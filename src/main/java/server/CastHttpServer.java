package server;

import android.content.Context;

import com.google.common.io.ByteStreams;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the registered local videos to cast receivers: GET or HEAD of /<file name>, with byte
 * ranges ("Range: bytes=start-[end]") answered 206 and whole files 200.
 */
public class CastHttpServer extends NanoHTTPD {

    /**
     * The end is optional; suffix ranges like "bytes=-500" and multiple ranges do not match and
     * get the whole file.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final Context context;

    /**
     * Added on the main thread and read by the server's worker threads, keyed by file name.
     */
    private final Map<String, CastRequest> requests = new ConcurrentHashMap<>();

    public CastHttpServer(Context context, String hostIp, int port) {
        super(hostIp, port);
        this.context = context;
    }

    public void addRequest(CastRequest request) {
        requests.put(request.fileName, request);
    }

    @Override
    public Response serve(IHTTPSession session) {
        // getUri is already decoded, "+" included, so it matches the name the URL was built from.
        CastRequest request = requests.get(session.getUri().substring(1));
        if (request == null) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
        }
        String mimeType = request.mimeType != null ? request.mimeType : "application/octet-stream";
        long length = request.fileLength;

        Response response;
        try {
            // NanoHTTPD would send a body after HEAD too, so HEAD gets an empty stream.
            InputStream in = session.getMethod() == Method.HEAD ? new ByteArrayInputStream(new byte[0])
                    : context.getContentResolver().openInputStream(request.videoUri);
            // A missing header becomes "null", which never matches; NanoHTTPD hands header names
            // over in lower case.
            Matcher range = RANGE.matcher(String.valueOf(session.getHeaders().get("range")));
            // Without a known length a range cannot be bounded, so the whole file is sent.
            if (range.matches() && length > 0) {
                long start = Long.parseLong(range.group(1));
                // The end is capped at the last byte: length 1000 with "bytes=200-" gives 200-999,
                // 800 bytes.
                long end = range.group(2).isEmpty() ? length - 1 : Math.min(Long.parseLong(range.group(2)), length - 1);
                if (session.getMethod() != Method.HEAD) {
                    // The HEAD stream is empty, so it is not skipped.
                    ByteStreams.skipFully(in, start);
                }
                // The fixed length stops the reply after end.
                response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mimeType, in, end - start + 1);
                response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
            } else if (length > 0) {
                response = newFixedLengthResponse(Response.Status.OK, mimeType, in, length);
            } else {
                // Unknown length: the file is streamed chunked to its end.
                response = newChunkedResponse(Response.Status.OK, mimeType, in);
            }
        } catch (IOException e) {
            // Opening or skipping failures become a 500; valueOf covers a null message.
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e.getMessage()));
        }
        // Ranges are advertised on every reply so receivers know they can seek.
        response.addHeader("Accept-Ranges", "bytes");
        // Headers that DLNA renderers read before streaming.
        response.addHeader("transferMode.dlna.org", "Streaming");
        response.addHeader("contentFeatures.dlna.org", "DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000");
        // Lets browser-based receivers fetch the file from another origin.
        response.addHeader("Access-Control-Allow-Origin", "*");
        return response;
    }
}
