package app.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Asks the media scanner to read a changed file again, so MediaStore shows its new tags.
 */
public final class MediaScanner {
    private MediaScanner() {
    }

    /**
     * Takes a MediaStore Uri, whose file path is looked up.
     */
    public static void scanFile(Context context, Uri uri) {
        String[] values = ContentInfoUtils.queryColumns(context, uri, new String[]{MediaStore.MediaColumns.DATA});
        // No row means nothing is scanned. No mime types and no callback are passed, so the result
        // is not reported back.
        if (values != null) {
            MediaScannerConnection.scanFile(context, new String[]{values[0]}, null, null);
        }
    }
}
