package com.soltador.objects;

import android.database.Cursor;

/**
 * Reads a column of the cursor's current row by name, giving the fallback when the cursor has no
 * such column or the value is NULL.
 */
final class CursorReader {

    private CursorReader() {
    }

    /**
     * Gives -1 both when getColumnIndex finds no such column and when the value is NULL. Callers
     * cannot tell the two apart and give the fallback for both.
     */
    private static int column(Cursor cursor, String name) {
        int index = cursor.getColumnIndex(name);
        return index > -1 && !cursor.isNull(index) ? index : -1;
    }

    static String getString(Cursor cursor, String name, String fallback) {
        int index = column(cursor, name);
        return index > -1 ? cursor.getString(index) : fallback;
    }

    static long getLong(Cursor cursor, String name, long fallback) {
        int index = column(cursor, name);
        return index > -1 ? cursor.getLong(index) : fallback;
    }

    static double getDouble(Cursor cursor, String name, double fallback) {
        int index = column(cursor, name);
        return index > -1 ? cursor.getDouble(index) : fallback;
    }

    static boolean getBoolean(Cursor cursor, String name, boolean fallback) {
        int index = column(cursor, name);
        // Any non-zero integer reads as true. Booleans are stored as 1 and 0.
        return index > -1 ? cursor.getInt(index) != 0 : fallback;
    }

    static byte[] getBlob(Cursor cursor, String name) {
        int index = column(cursor, name);
        return index > -1 ? cursor.getBlob(index) : null;
    }
}
