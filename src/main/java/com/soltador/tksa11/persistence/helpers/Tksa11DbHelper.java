/*
 * Opens and migrates the TKSA11 SQLite database at schema version 13. A new database is built by
 * running the upgrade path from version 1. An existing database enters the version switch at its
 * old version and runs each later version's scripts in ascending order. Version 1 creates the
 * details and results tables from the two contracts, versions 12 and 13 add columns through
 * migration objects, and the versions in between only log.
 */
package com.soltador.tksa11.persistence.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.soltador.persistence.helper.CommonDbHelper;
import com.soltador.tksa11.persistence.contracts.Tksa11DetailsContract;
import com.soltador.tksa11.persistence.contracts.Tksa11ResultsContract;
import com.soltador.tksa11.persistence.migrations.AddCreatedAtToDetails;
import com.soltador.tksa11.persistence.migrations.AddCreatedAtToResults;
import com.soltador.tksa11.persistence.migrations.AddDeletedAtToDetails;
import com.soltador.tksa11.persistence.migrations.AddDeletedAtToResults;
import com.soltador.tksa11.persistence.migrations.AddExcellentOffsetToleranceToDetails;
import com.soltador.tksa11.persistence.migrations.AddMachineUuidToDetails;
import com.soltador.tksa11.persistence.migrations.AddUpdatedAtToDetails;
import com.soltador.tksa11.persistence.migrations.AddUpdatedAtToResults;
import com.soltador.utilities.Log;

public class Tksa11DbHelper extends CommonDbHelper {

    private static final String TAG = Tksa11DbHelper.class.getSimpleName();

    // Database versions
    private static final int DATABASE_VERSION = 13;
    /**
     * These contract instances supply the SQL_CREATE output that builds the two tables in the
     * version 1 step.
     */
    private Tksa11DetailsContract tksa11DetailsContract = new Tksa11DetailsContract();
    private Tksa11ResultsContract tksa11ResultsContract = new Tksa11ResultsContract();

    public Tksa11DbHelper(Context context) {
        super(context, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // After the base class creates its part, this runs onUpgrade from version 1, so a fresh
        // install goes through the same steps as an upgrade from version 1.
        super.onCreate(db);
        onUpgrade(db, 1, DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The base class upgrade runs before any TKSA11 script.
        super.onUpgrade(db, oldVersion, newVersion);
        Log.e(TAG, "onUpgrade(db, " + oldVersion + ", " + newVersion + ")");
        // Each case has no break of its own, so running starts at oldVersion and carries on until
        // the case equal to newVersion breaks. An oldVersion outside 1 to 13, or a newVersion
        // above 13, ends in the default throw.
        switch (oldVersion) {
            // Case 1 has no oldVersion check, so a database at version 1, including one just
            // created by onCreate, runs the create scripts. CREATE TABLE IF NOT EXISTS keeps these
            // from failing when the tables already exist.
            case 1:
                if (newVersion >= 1) {
                    Log.d(TAG, "running version 1 scripts");
                    db.execSQL(tksa11DetailsContract.SQL_CREATE());
                    db.execSQL(tksa11ResultsContract.SQL_CREATE());
                }
                if (newVersion == 1)
                    break;
            case 2:
                // Every later case requires oldVersion to be below its own version, so the case
                // the switch jumps to is skipped and only later versions run. Going from 12 to 13,
                // case 12 does nothing and case 13 runs its script.
                if (oldVersion < 2 && newVersion >= 2) {
                    Log.d(TAG, "running version 2 scripts");
                }
                if (newVersion == 2)
                    break;
            case 3:
                if (oldVersion < 3 && newVersion >= 3) {
                    Log.d(TAG, "running version 3 scripts");
                }
                if (newVersion == 3)
                    break;
            case 4:
                if (oldVersion < 4 && newVersion >= 4) {
                    Log.d(TAG, "running version 4 scripts");
                }
                if (newVersion == 4)
                    break;
            case 5:
                if (oldVersion < 5 && newVersion >= 5) {
                    Log.d(TAG, "running version 5 scripts");
                }
                if (newVersion == 5)
                    break;
            case 6:
                if (oldVersion < 6 && newVersion >= 6) {
                    Log.d(TAG, "running version 6 scripts");
                }
                if (newVersion == 6)
                    break;
            case 7:
                if (oldVersion < 7 && newVersion >= 7) {
                    Log.d(TAG, "running version 7 scripts");
                }
                if (newVersion == 7)
                    break;
            case 8:
                if (oldVersion < 8 && newVersion >= 8) {
                    Log.d(TAG, "running version 8 scripts");
                }
                if (newVersion == 8)
                    break;
            case 9:
                if (oldVersion < 9 && newVersion >= 9) {
                    Log.d(TAG, "running version 9 scripts");
                }
                if (newVersion == 9)
                    break;
            case 10:
                if (oldVersion < 10 && newVersion >= 10) {
                    Log.d(TAG, "running version 10 scripts");
                }
                if (newVersion == 10)
                    break;
            case 11:
                if (oldVersion < 11 && newVersion >= 11) {
                    Log.d(TAG, "running version 11 scripts");
                }
                if (newVersion == 11)
                    break;
            case 12:
                if (oldVersion < 12 && newVersion >= 12) {
                    Log.d(TAG, "running version 12 scripts");
                    // add created_at, updated_at and deleted_at columns
                    try {
                        // Each migration runs in its own try and any SQLiteException is dropped. A
                        // statement that fails, such as adding a column the table already has,
                        // does not stop the other migrations or the upgrade.
                        db.execSQL(new AddCreatedAtToDetails().upgrade(db, newVersion, oldVersion));
                    } catch (SQLiteException e) {}
                    try {
                        db.execSQL(new AddCreatedAtToResults().upgrade(db, newVersion, oldVersion));
                    }
                    catch (SQLiteException e) {}
                    try {
                        db.execSQL(new AddUpdatedAtToDetails().upgrade(db, newVersion, oldVersion));
                    }
                    catch (SQLiteException e) {}
                    try {
                        db.execSQL(new AddUpdatedAtToResults().upgrade(db, newVersion, oldVersion));
                    }
                    catch (SQLiteException e) {}
                    try {
                        db.execSQL(new AddDeletedAtToDetails().upgrade(db, newVersion, oldVersion));
                    }
                    catch (SQLiteException e) {}
                    try {
                        db.execSQL(new AddDeletedAtToResults().upgrade(db, newVersion, oldVersion));
                    }
                    catch (SQLiteException e) {}
                    // add machine_uuid column
                    try {
                        db.execSQL(new AddMachineUuidToDetails().upgrade(db, newVersion, oldVersion));
                    } catch (SQLiteException addMachineInfoEx) {}
                }
                if (newVersion == 12)
                    break;
            case 13:
                if (oldVersion < 13 && newVersion >= 13) {
                    Log.d(TAG, "running version 13 scripts");
                    try {
                        // Failures are dropped as in version 12, so a table that already has this
                        // column still lets the upgrade finish.
                        db.execSQL(new AddExcellentOffsetToleranceToDetails().upgrade(db, newVersion, oldVersion));
                    } catch (SQLiteException e) {}
                }
                // Breaking at newVersion ends the fall-through. From 11 to 13, the switch enters
                // at case 11 and skips its log, falls through because newVersion is not 11, runs
                // the version 12 migrations and then version 13, and stops here.
                if (newVersion == 13)
                    break;
            default:
                throw new IllegalStateException("Unknown old version database");
        }
    }
}
