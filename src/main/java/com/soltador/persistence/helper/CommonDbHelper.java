package com.soltador.persistence.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.soltador.utilities.Log;

/**
 * Opens the reports database file; a product helper creates and upgrades its tables.
 */
public abstract class CommonDbHelper extends SQLiteOpenHelper {

    private static final String TAG = CommonDbHelper.class.getSimpleName();

    public static final String DATABASE_NAME = "reports.db";

    protected CommonDbHelper(Context context, int version) {
        super(context, DATABASE_NAME, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate(" + db.getPath() + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade(db, " + oldVersion + ", " + newVersion + ")");
    }

    /** The values as "key=value" lines, for the log. */
    public static String dumpContentValuesToString(ContentValues values) {
        StringBuilder builder = new StringBuilder();
        for (String key : values.keySet()) {
            Object value = values.get(key);
            builder.append(key).append('=')
                    .append(value instanceof byte[] ? ((byte[]) value).length + " bytes" : value)
                    .append('\n');
        }
        return builder.toString();
    }
}
