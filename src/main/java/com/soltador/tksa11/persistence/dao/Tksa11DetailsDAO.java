/*
 * Reads and writes TKSA11 reports through the ReportsProvider content provider. Each report row
 * sits at REPORTS_URI and can link, through its resultasfound and resultascorrected columns, to up
 * to two measurement rows at MEASUREMENTS_URI. Writes that touch a report and its results go into
 * one ContentProviderOperation list handed to performOperations. Back references let a report
 * point at results inserted in the same list. Each outcome is read back by the index its operation
 * had in that list, so the order in which operations are added matters.
 */
package com.soltador.tksa11.persistence.dao;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.soltador.persistence.dao.AbstractDetailsDAO;
import com.soltador.tksa11.objects.Tksa11Report;
import com.soltador.tksa11.persistence.providers.reports.ReportsProvider;
import com.soltador.utilities.ImageHelper;
import com.soltador.utilities.Log;

import java.util.ArrayList;

public class Tksa11DetailsDAO extends AbstractDetailsDAO<Tksa11Report> {

    private static final String TAG = Tksa11DetailsDAO.class.getSimpleName();

    /**
     * Binds the DAO to ReportsProvider.AUTHORITY through the base constructor.
     */
    public Tksa11DetailsDAO(Context context) {
        super(context, ReportsProvider.AUTHORITY);
    }

    //##########################################################################################
    // OVERRIDES
    //##########################################################################################
    @Override
    public Cursor one(String[] projection, long id) {
        // Appending the id to REPORTS_URI picks a single report, and no selection or sort order is
        // passed.
        return getResolver().query(ContentUris.withAppendedId(ReportsProvider.REPORTS_URI, id),
                projection, null, null, null);
    }

    @Override
    public Cursor some(String[] projection, String where, String[] whereArgs) {
        // Rows come back oldest first by created_at, and where and whereArgs go to the provider
        // unchanged.
        return getResolver().query(ReportsProvider.REPORTS_URI, projection, where, whereArgs,
                "created_at ASC");
    }

    @Override
    public Cursor all(String[] projection) {
        // Uses the same order as some but no filter, so it returns every report the provider gives
        // back.
        return getResolver().query(ReportsProvider.REPORTS_URI, projection, null, null,
                "created_at ASC");
    }

    /**
     * Builds up to three inserts in this order: the as-found result, the as-corrected result, then
     * the report. With both results present the indices are 0, 1 and 2; with only an as-corrected
     * result it is 0 and the report is 1. Returns the new report id, or 0 if the batch throws.
     */
    @Override
    public long insert(Tksa11Report object) {
        // Create batch inserts
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        // Create correct insert indexes
        int resultAsFoundIndex = -1;
        // The value -1 marks a result that is not inserted in this batch, so no back reference is
        // added for it.
        int resultAsCorrectedIndex = -1;

        if (object.getResultAsFound() != null) {
            // Add result as found insert operation
            ContentProviderOperation.Builder asFoundOperationBuilder =
                    ContentProviderOperation.newInsert(ReportsProvider.MEASUREMENTS_URI)
                            .withValues(object.getResultAsFound().getValues());
            operations.add(asFoundOperationBuilder.build());
            // Store result as found index
            resultAsFoundIndex = operations.size()-1;
        }

        if (object.getResultAsCorrected() != null) {
            // Add result as corrected insert operation
            ContentProviderOperation.Builder asCorrectedOperationBuilder =
                    ContentProviderOperation.newInsert(ReportsProvider.MEASUREMENTS_URI)
                            .withValues(object.getResultAsCorrected().getValues());
            operations.add(asCorrectedOperationBuilder.build());
            // Store result as corrected index
            resultAsCorrectedIndex = operations.size()-1;
        }

        // Add report insert operation and back references to result inserts (if included)
        ContentProviderOperation.Builder reportOperationBuilder =
                ContentProviderOperation.newInsert(ReportsProvider.REPORTS_URI)
                        .withValues(object.getValues());

        // The back reference fills the report's resultasfound column with the id of the row
        // inserted at that index, which is only known once the batch runs.
        if (resultAsFoundIndex > -1)
            reportOperationBuilder.withValueBackReference(
                    "resultasfound", resultAsFoundIndex);
        if (resultAsCorrectedIndex > -1)
            reportOperationBuilder.withValueBackReference(
                    "resultascorrected", resultAsCorrectedIndex);

        // The report insert must be added after the result inserts, because a back reference can
        // only point at an earlier operation.
        operations.add(reportOperationBuilder.build());

        // Store report index
        int reportOperationIndex = operations.size()-1;

        for (int i = 0; i < operations.size(); i ++) {
            Log.e(TAG, "op: " + operations.get(i).getUri());
        }

        // Apply the operations
        try {
            ContentProviderResult[] results = performOperations(operations);
            // The report's outcome sits at reportOperationIndex, and parseId takes the trailing id
            // from the URI returned for that insert.
            return ContentUris.parseId(results[reportOperationIndex].uri);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to insert new report (1)", e);
        } catch (OperationApplicationException e) {
            Log.e(TAG, "Failed to insert new report (2)", e);
        }
        return 0;
    }

    /**
     * A result with an id of 0 or less is new: it is inserted and back-referenced by the report,
     * as in insert. A result with a positive id is updated in place at its own URI. Returns the
     * row count of the report update, or 0 if the batch throws.
     */
    @Override
    public int update(Tksa11Report object) {
        // Create batch operations
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        // Create correct insert indexes
        int resultAsFoundIndex = -1;
        int resultAsCorrectedIndex = -1;

        if (object.getResultAsFound() != null) {
            if (object.getResultAsFound().getId() <= 0) {
                // Insert new operation
                operations.add(ContentProviderOperation.newInsert(ReportsProvider.MEASUREMENTS_URI)
                        .withValues(object.getResultAsFound().getValues())
                        .build());
                // Store insert index
                resultAsFoundIndex = operations.size() -1;
            } else {
                // Update existing operation
                operations.add(ContentProviderOperation.newUpdate(
                        ContentUris.withAppendedId(ReportsProvider.MEASUREMENTS_URI,
                                object.getResultAsFound().getId()))
                        .withValues(object.getResultAsFound().getValues())
                        .build());
            }
        }

        if (object.getResultAsCorrected() != null) {
            if (object.getResultAsCorrected().getId() <= 0) {
                // Insert new operation
                operations.add(ContentProviderOperation.newInsert(ReportsProvider.MEASUREMENTS_URI)
                        .withValues(object.getResultAsCorrected().getValues())
                        .build());
                // Store insert index
                resultAsCorrectedIndex = operations.size() -1;
            } else {
                // Update existing operation
                operations.add(ContentProviderOperation.newUpdate(
                        ContentUris.withAppendedId(ReportsProvider.MEASUREMENTS_URI,
                                object.getResultAsCorrected().getId()))
                        .withValues(object.getResultAsCorrected().getValues())
                        .build());
            }
        }

        // Add report update operation and back references to result inserts (if included)
        ContentProviderOperation.Builder reportOperationBuilder =
                ContentProviderOperation.newUpdate(
                        ContentUris.withAppendedId(ReportsProvider.REPORTS_URI, object.getId()))
                        .withValues(object.getValues());

        if (resultAsFoundIndex > -1)
            reportOperationBuilder.withValueBackReference(
                    "resultasfound", resultAsFoundIndex);
        if (resultAsCorrectedIndex > -1)
            reportOperationBuilder.withValueBackReference(
                    "resultascorrected", resultAsCorrectedIndex);

        operations.add(reportOperationBuilder.build());

        // Store report index
        int reportOperationIndex = operations.size()-1;

        // Apply the operations
        ContentProviderResult[] results;
        int rowCount = 0;
        try {
            // Once the batch succeeds, the ids of newly inserted results are written back to the
            // result objects and to the report. A later update of the same object then takes the
            // update path instead of inserting again.
            results = performOperations(operations);
            // use result at index to get the inserted uri and parse the id
            if (resultAsFoundIndex > -1) {
                // Get result as found id
                long id = ContentUris.parseId(results[resultAsFoundIndex].uri);
                // Set new id for result as found
                object.getResultAsFound().setId(id);
                // Set new id of result in report
                object.setAsFoundId(id);
            }
            if (resultAsCorrectedIndex > -1) {
                // Get result as corrected id
                long id = ContentUris.parseId(results[resultAsCorrectedIndex].uri);
                // Set new id for result as corrected
                object.getResultAsCorrected().setId(id);
                // Set new id of result in report
                object.setAsCorrectedId(id);
            }

            // The report update is the last operation, and its count is what the method returns.
            rowCount = results[reportOperationIndex].count;

        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        return rowCount;
    }

    /**
     * Reads the report first to learn which measurement rows it links to, then deletes the report
     * and those rows in one batch. Returns true only when the report delete counted at least one
     * row. The counts of the result deletes are not checked.
     */
    @Override
    public boolean delete(long id) {
        // Create delete operations array
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        // Get corresponding measurement ids
        long resultAsFoundId = -1;
        long resultAsCorrectedId = -1;
        // A null projection asks for all columns, so both link columns can be read.
        Cursor c = getResolver().query(ContentUris.withAppendedId(ReportsProvider.REPORTS_URI, id),
                null, null, null, null);

        // A missing report or a NULL column means that result was never linked and stays at -1.
        if (c.moveToFirst()) {
            if (!c.isNull(c.getColumnIndex("resultasfound")))
                resultAsFoundId = c.getLong(c.getColumnIndex("resultasfound"));
            if (!c.isNull(c.getColumnIndex("resultascorrected")))
                resultAsCorrectedId = c.getLong(c.getColumnIndex("resultascorrected"));
        }
        c.close();

        // Adding the report delete first keeps it at index 0 however many result deletes follow.
        ops.add(ContentProviderOperation.newDelete(
                ContentUris.withAppendedId(ReportsProvider.REPORTS_URI, id))
                .build());
        // Store report delete operation index. Need the index to retrieve results count
        int reportOpsIndex = ops.size() -1;

        // A linked id of 0 or more queues a delete at MEASUREMENTS_URI, while -1 means no link was
        // read.
        if (resultAsFoundId > -1) {
            ops.add(ContentProviderOperation.newDelete(
                    ContentUris.withAppendedId(ReportsProvider.MEASUREMENTS_URI, resultAsFoundId))
                    .build());
        }

        if (resultAsCorrectedId > -1) {
            ops.add(ContentProviderOperation.newDelete(
                    ContentUris.withAppendedId(ReportsProvider.MEASUREMENTS_URI, resultAsCorrectedId))
                    .build());
        }

        try
        {
            ContentProviderResult[] result = performOperations(ops);
            return result[reportOpsIndex].count > 0
                    ? true
                    : false;
        }
        catch (RemoteException remoteException)
        {
            remoteException.printStackTrace();
        }
        catch (OperationApplicationException operApplException)
        {
            operApplException.printStackTrace();
        }
        return false;
    }

    /**
     * Deletes only the report row in a single resolver call and, unlike delete(long), leaves
     * linked measurement rows in place. Returns true when at least one row was deleted.
     */
    @Override
    public boolean delete(Tksa11Report object) {
        return getResolver().delete(ContentUris.withAppendedId(ReportsProvider.REPORTS_URI,
                object.getId()), null, null) > 0
                ? true
                : false;
    }

    @Override
    public void markReportRead(long id) {
        // Only the unread column is written, so the report's other columns keep their values.
        ContentValues values = new ContentValues();
        values.put("unread", 0); // false
        getResolver().update(ContentUris.withAppendedId(ReportsProvider.REPORTS_URI, id),
                values, null, null);
    }

    @Override
    public void updateThumbnail(Tksa11Report object) {
        ContentValues values = new ContentValues();
        // ImageHelper.getBytes turns the thumbnail into bytes for the thumbnail column. Only that
        // column of the report at object.getId() is updated.
        values.put("thumbnail", ImageHelper.getBytes(object.getThumbnail()));
        getResolver().update(ContentUris.withAppendedId(ReportsProvider.REPORTS_URI, object.getId()),
                values, null, null);
    }
}
