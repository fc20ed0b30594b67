package app.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Reads columns of a content Uri and parses Uri text.
 */
public final class ContentInfoUtils {
    private ContentInfoUtils() {
    }

    /**
     * The first row's values of the columns, in order; null when nothing is found or the query
     * fails.
     */
    public static String[] queryColumns(Context context, Uri uri, String[] columns) {
        // try-with-resources closes the cursor on every path and skips a null cursor.
        try (Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            String[] values = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // A column the provider lacks throws and is caught below, so the whole call
                // returns null. A null value is stored as null.
                values[i] = cursor.getString(cursor.getColumnIndexOrThrow(columns[i]));
            }
            return values;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Uri parseUri(String text) {
        // The text is not validated; null text throws NullPointerException.
        return Uri.parse(text);
    }
}
