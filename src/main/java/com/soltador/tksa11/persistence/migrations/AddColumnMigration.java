package com.soltador.tksa11.persistence.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.soltador.utilities.Log;

/**
 * A database upgrade step that adds one column to one table.
 */
public abstract class AddColumnMigration {

    private static final String TAG = AddColumnMigration.class.getSimpleName();

    private final String mTable;
    private final String mColumn;
    private final String mType;

    protected AddColumnMigration(String table, String column, String type) {
        mTable = table;
        mColumn = column;
        mType = type;
    }

    /**
     * @return the ALTER TABLE statement that adds the column, for the caller to run.
     */
    public String upgrade(SQLiteDatabase db, int newVersion, int oldVersion) {
        Log.d(TAG, "upgrade " + oldVersion + " -> " + newVersion + ": " + mTable + "." + mColumn);
        return "ALTER TABLE " + mTable + " ADD COLUMN " + mColumn + " " + mType;
    }
}
