// Stand-in for the system's storage documents provider: serves one local folder as the document tree a user picks (a root that supports creating files).
package docs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Answers the document Uris of DocumentsContract (tree, document, children), opens documents in
 * any mode, and creates and deletes documents through call(), as the platform's provider does.
 * It is a plain ContentProvider because Robolectric's resolver calls the query form that
 * DocumentsProvider refuses.
 */
public class FolderDocumentsProvider extends ContentProvider {
    public static final String AUTHORITY = "docs.folder";
    private static final String ROOT_ID = "root";
    private static final String EXTRA_URI = "uri";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS};

    private static File folder;

    /**
     * Registers the provider over dir and returns the tree Uri a folder picker would return.
     */
    public static Uri start(File dir) {
        folder = dir;
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT_ID);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private static File fileOf(String documentId) throws FileNotFoundException {
        if (ROOT_ID.equals(documentId)) {
            return folder;
        }
        if (!documentId.startsWith(ROOT_ID + "/")) {
            throw new FileNotFoundException(documentId);
        }
        return new File(folder, documentId.substring(ROOT_ID.length() + 1));
    }

    private static String mimeOf(File file) {
        return file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream";
    }

    private static void addRow(MatrixCursor cursor, String documentId, File file) {
        boolean dir = file.isDirectory();
        // Directories get only FLAG_DIR_SUPPORTS_CREATE and files only write and delete. The
        // platform's storage provider also marks writable documents, directories included, as
        // deletable and renamable.
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, documentId)
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, mimeOf(file))
                .add(Document.COLUMN_FLAGS, dir ? Document.FLAG_DIR_SUPPORTS_CREATE
                        : Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        try {
            String documentId = DocumentsContract.getDocumentId(uri);
            File file = fileOf(documentId);
            if ("children".equals(uri.getLastPathSegment())) {
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) {
                        addRow(cursor, documentId + "/" + child.getName(), child);
                    }
                }
            } else if (file.exists()) {
                addRow(cursor, documentId, file);
            }
        } catch (FileNotFoundException e) {
            // an unknown document has no row
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        try {
            return mimeOf(fileOf(DocumentsContract.getDocumentId(uri)));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * DocumentsContract.createDocument and deleteDocument arrive here.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable(EXTRA_URI);
        try {
            String documentId = DocumentsContract.getDocumentId(uri);
            if ("android:createDocument".equals(method)) {
                String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
                File file = new File(fileOf(documentId), name);
                boolean made = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? file.mkdir() : file.createNewFile();
                // A name that already exists makes this stub throw. The platform's storage
                // provider instead picks a unique name, for example by adding " (1)".
                if (!made) {
                    throw new IllegalStateException("exists: " + name);
                }
                Bundle out = new Bundle();
                out.putParcelable(EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, documentId + "/" + name));
                return out;
            }
            if ("android:deleteDocument".equals(method)) {
                // File.delete() fails on a non-empty directory, so such a delete throws here. The
                // platform's storage provider deletes a directory's contents first.
                if (!fileOf(documentId).delete()) {
                    throw new IllegalStateException("cannot delete " + documentId);
                }
                return null;
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Any other call, such as renaming or moving a document, throws here, although the
        // platform's storage provider supports them.
        throw new UnsupportedOperationException(method);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("documents are created through call()");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("documents are deleted through call()");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("documents cannot be updated");
    }
}
