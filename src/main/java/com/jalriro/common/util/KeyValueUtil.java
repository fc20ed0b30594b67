package com.jalriro.common.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Small persistent key-value store shared by all processes of the app. Values live in a SQLite
 * file and every read queries it, so a write from one process is seen by the next read in any
 * other.
 */
public final class KeyValueUtil {
    private static SQLiteDatabase database;

    private KeyValueUtil() {
    }

    /**
     * Opens the store; called once at process start.
     */
    public static synchronized void init(Context context) {
        // A second init closes the old handle instead of leaking it.
        if (database != null) {
            database.close();
        }
        database = context.getApplicationContext().openOrCreateDatabase("key_value.db", Context.MODE_PRIVATE, null);
        database.execSQL("CREATE TABLE IF NOT EXISTS t_key_value (k TEXT PRIMARY KEY, v TEXT)");
    }

    /**
     * Stores the value's text.
     */
    public static void put(String key, Object value) {
        ContentValues values = new ContentValues();
        values.put("k", key);
        values.put("v", String.valueOf(value));
        // Replaces an existing row. put(key, null) stores the text "null", which reads back as
        // "null", not as the default.
        database.insertWithOnConflict("t_key_value", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static String getString(String key, String defaultValue) {
        // init must run first, since database is null before it.
        try (Cursor cursor = database.rawQuery("SELECT v FROM t_key_value WHERE k=?", new String[]{key})) {
            return cursor.moveToFirst() ? cursor.getString(0) : defaultValue;
        }
    }

    public static int getInt(String key, int defaultValue) {
        String value = getString(key, null);
        // The stored text must be a whole number, so "1.5" or "abc" throws NumberFormatException.
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    public static long getLong(String key, long defaultValue) {
        String value = getString(key, null);
        return value == null ? defaultValue : Long.parseLong(value);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = getString(key, null);
        // Only "true", in any case, is true; "1" gives false.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }
}
