/*
 * Stores the document tree the user picks for lyrics as a URI string, and rebuilds a DocumentFile
 * from it on demand.
 */
package storage;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.jalriro.common.util.KeyValueUtil;

import java.util.function.Consumer;

import app.util.DocumentUtils;
import app.activity.ActivityHost;

public class LyricsLocation {

    /**
     * 根据已保存的目录地址取回目录信息。
     */
    public static DocumentFile getLyricsDirectory(Context context) {
        try {
            // Any exception while reading or parsing the saved value makes the method return null
            // rather than fail.
            String fileUri = KeyValueUtil.getString("LyricsLocation", null);
            return DocumentFile.fromTreeUri(context, Uri.parse(fileUri));
        } catch (Exception e) {
            return null;
        }
    }

    public static String getDirectoryName(DocumentFile documentFile) {
        return documentFile == null ? "" : documentFile.getName();
    }

    public static void pickDirectory(ActivityHost activityHost, Consumer<DocumentFile> callback) {
        DocumentUtils.openTree(activityHost, root -> onDirectoryPicked(activityHost, callback, root));
    }

    private static void onDirectoryPicked(ActivityHost activityHost, Consumer<DocumentFile> callback, Uri root) {
        if (root == null) {
            // A null URI only shows a toast, and the callback is not called.
            Toast.makeText(activityHost, "failed to access dir", Toast.LENGTH_SHORT).show();
        } else {
            // Taking the persistable read and write grant before saving keeps the stored tree URI
            // usable after the app restarts.
            activityHost.getContentResolver().takePersistableUriPermission(root, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            KeyValueUtil.put("LyricsLocation", root.toString());
            callback.accept(DocumentFile.fromTreeUri(activityHost, root));
        }
    }
}
