/*
 * Tests report persistence against the Robolectric database. One test inserts a report with an
 * as-found result through Tksa11DetailsDAO. It reads the report back field by field, checks the
 * result row through ReportsProvider, and deletes the report. The other test writes a hand-made
 * version-1 database file, sets its version, and opens it with Tksa11DbHelper. It then checks the
 * version, the added columns and that an old row is still there.
 */
package com.soltador.tksa11.persistence;

import static org.junit.Assert.*;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.soltador.objects.Company;
import com.soltador.persistence.helper.CommonDbHelper;
import com.soltador.tksa11.objects.Tksa11MeasurementResult;
import com.soltador.tksa11.objects.Tksa11Report;
import com.soltador.tksa11.persistence.contracts.Tksa11DetailsContract;
import com.soltador.tksa11.persistence.contracts.Tksa11ResultsContract;
import com.soltador.tksa11.persistence.dao.Tksa11DetailsDAO;
import com.soltador.tksa11.persistence.helpers.Tksa11DbHelper;
import com.soltador.tksa11.persistence.providers.reports.ReportsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReportStoreTest {

    @Test
    public void insertedReportReadsBackAndDeletesWithItsResult() {
        Context context = RuntimeEnvironment.getApplication();
        Tksa11DetailsDAO dao = new Tksa11DetailsDAO(context);
        Tksa11Report report = new Tksa11Report();
        report.setCompany(new Company("Mill", "Ann"));
        report.setNotes("coupling worn");
        report.getMachine().setMachineId("Pump 7");
        report.getMachine().setLengthCToM(0.12);
        report.getMachine().setExcellentOffsetTolerance(0.00002);
        Tksa11MeasurementResult asFound = new Tksa11MeasurementResult();
        asFound.setVerticalOffset(0.0002);
        asFound.setHorizontalAngle(-0.003);
        report.setResultAsFound(asFound);
        report.setResultAsCorrected(new Tksa11MeasurementResult());

        // insert returns the new row id, and any positive value counts as success.
        long id = dao.insert(report);
        assertTrue(id > 0);

        Cursor c = dao.one(null, id);
        // The report is rebuilt from the cursor returned by one(), and the cursor is closed right
        // after.
        Tksa11Report read = new Tksa11Report(c);
        c.close();
        assertEquals(id, read.getId());
        assertEquals("Pump 7", read.getMachine().getMachineId());
        // Doubles are compared within 1e-12, so a value read back equal to the stored number
        // passes.
        assertEquals(0.12, read.getMachine().getLengthCToM(), 1e-12);
        assertEquals(0.00002, read.getMachine().getExcellentOffsetTolerance(), 1e-12);
        assertEquals("Mill", read.getCompany().getCompany());
        assertEquals("coupling worn", read.getNotes());
        assertEquals(report.getDate(), read.getDate());
        assertEquals(0.0002, read.getResultAsFound().getVerticalOffset(), 1e-12);
        assertEquals(-0.003, read.getResultAsFound().getHorizontalAngle(), 1e-12);
        // The as-found result keeps its own id, and querying that id on MEASUREMENTS_URI must
        // return exactly one row, so the result is stored as a separate row.
        long resultId = read.getResultAsFound().getId();
        Cursor result = context.getContentResolver().query(
                ContentUris.withAppendedId(ReportsProvider.MEASUREMENTS_URI, resultId), null, null, null, null);
        assertEquals(1, result.getCount());
        result.close();

        // delete returns true when a row goes and false for an id that no longer exists, as the
        // second call shows.
        assertTrue(dao.delete(id));
        assertFalse(dao.delete(id));
        Cursor reports = dao.all(null);
        assertEquals(0, reports.getCount());
        reports.close();
        // This time the result is looked up with an explicit _id selection; zero rows means that
        // deleting the report also removed its result row.
        Cursor results = context.getContentResolver().query(ReportsProvider.MEASUREMENTS_URI, null,
                "_id = ?", new String[]{Long.toString(resultId)}, null);
        assertEquals(0, results.getCount());
        results.close();
    }

    /**
     * Columns that upgrades add to measurement_details up to version 12. measurement_result is
     * expected to get only the first three of them.
     */
    private static final List<String> VERSION_12_COLUMNS =
            Arrays.asList("created_at", "updated_at", "deleted_at", "machineUuid");
    private static final String VERSION_13_COLUMN = "excellentoffsettolerance";

    /** CREATE TABLE of the contract's columns without the ones versions 12 and 13 added. */
    private static String version1Table(String table, String[] columns, String[] types) {
        // ALL_COLUMNS and COLUMN_TYPES are parallel arrays read by the same index. For example,
        // columns {"_id", "machineid", "created_at"} with types {"INTEGER", "TEXT", "TEXT"} give
        // "CREATE TABLE t (_id INTEGER, machineid TEXT)".
        List<String> defs = new ArrayList<>();
        for (int i = 0; i < columns.length; i++) {
            if (!VERSION_12_COLUMNS.contains(columns[i]) && !VERSION_13_COLUMN.equals(columns[i])) defs.add(columns[i] + " " + types[i]);
        }
        return "CREATE TABLE " + table + " (" + String.join(", ", defs) + ")";
    }

    private static List<String> columns(SQLiteDatabase db, String table) {
        List<String> names = new ArrayList<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) names.add(c.getString(c.getColumnIndexOrThrow("name")));
        }
        return names;
    }

    @Test
    public void version1DatabaseUpgradesTo13() {
        Context context = RuntimeEnvironment.getApplication();
        // The database is opened at the same path the helper uses, so the helper finds an existing
        // database rather than creating one.
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(
                context.getDatabasePath(CommonDbHelper.DATABASE_NAME), null);
        v1.execSQL(version1Table("measurement_details", Tksa11DetailsContract.ALL_COLUMNS,
                Tksa11DetailsContract.COLUMN_TYPES));
        v1.execSQL(version1Table("measurement_result", Tksa11ResultsContract.ALL_COLUMNS,
                Tksa11ResultsContract.COLUMN_TYPES));
        // A single row is inserted to show that the upgrade keeps existing data.
        v1.execSQL("INSERT INTO measurement_details (machineid) VALUES ('Old pump')");
        // setVersion writes SQLite's user_version. On the next open, SQLiteOpenHelper compares it
        // with its own version and calls onUpgrade from 1.
        v1.setVersion(1);
        v1.close();

        SQLiteDatabase db = new Tksa11DbHelper(context).getWritableDatabase();
        assertEquals(13, db.getVersion());
        assertTrue(columns(db, "measurement_details").containsAll(VERSION_12_COLUMNS));
        assertTrue(columns(db, "measurement_details").contains(VERSION_13_COLUMN));
        // subList(0, 3) is created_at, updated_at and deleted_at; machineUuid is not checked on
        // measurement_result.
        assertTrue(columns(db, "measurement_result").containsAll(VERSION_12_COLUMNS.subList(0, 3)));
        try (Cursor c = db.rawQuery("SELECT machineid FROM measurement_details", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Old pump", c.getString(0));
        }
        db.close();
    }
}
