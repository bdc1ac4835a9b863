/*
 * Defines the measurement_details table for TKSA11 as two parallel arrays of column names and SQL
 * types, each built by concat from the common contract's array and a TKSA11-only array. SQL_CREATE
 * walks both arrays together by index to build the create statement, and SQL_DELETE drops the
 * table by name.
 */
package com.soltador.tksa11.persistence.contracts;

import com.soltador.persistence.contract.CommonMeasurementDetailsContract;
import com.soltador.utilities.Log;

public class Tksa11DetailsContract extends CommonMeasurementDetailsContract {
    private static final String TAG = Tksa11DetailsContract.class.getSimpleName();

    //##########################################################################################
    // DETAILS COLUMN DEFINITIONS
    //##########################################################################################
    public static final String[] TKSA11_COLUMNS = { };
    /**
     * TKSA11_COLUMNS is empty, so this adds no TKSA11-only column to the common ones. A column
     * added there needs its type at the same position in TKSA11_TYPES.
     */
    public static final String[] ALL_COLUMNS = concat(CommonMeasurementDetailsContract.ALL_COLUMNS, TKSA11_COLUMNS);

    public static final String[] TKSA11_TYPES = { };

    /** The columns the report list shows. */
    public static final String[] MINIMAL_COLUMNS_TKSA11 = {
            MeasurementDetails._ID, MeasurementDetails.THUMBNAIL, MeasurementDetails.DATE,
            MeasurementDetails.MACHINE_ID };
    public static final String[] COLUMN_TYPES = concat(CommonMeasurementDetailsContract.COLUMN_TYPES, TKSA11_TYPES);

    @Override
    public String SQL_CREATE() {
        Log.d(TAG, "SQL_CREATE()");
        // Column i is paired with type i, so arrays of different lengths would shift or drop
        // types. The check throws before any SQL is built.
        if (ALL_COLUMNS.length != COLUMN_TYPES.length)
            throw new RuntimeException("Unaligned table columns and types");

        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE IF NOT EXISTS ");
        builder.append(Tksa11Details.TABLE_NAME);
        builder.append(" (\n");
        // For columns a and b with types X and Y this yields "CREATE TABLE IF NOT EXISTS
        // measurement_details (\na X,\nb Y\n)". A comma follows every pair except the last, and
        // the last pair closes the parenthesis.
        for (int i = 0; i < ALL_COLUMNS.length; i ++) {
            builder.append(ALL_COLUMNS[i]);
            builder.append(" ");
            builder.append(COLUMN_TYPES[i]);
            if (i < ALL_COLUMNS.length - 1)
                builder.append(",\n");
            else
                builder.append("\n)");
        }
        return builder.toString();
    }

    @Override
    public String SQL_DELETE() {
        Log.d(TAG, "SQL_DELETE()");
        return "DROP TABLE IF EXISTS " + Tksa11Details.TABLE_NAME;
    }

    //##########################################################################################
    // DETAILS UTILITY CLASS
    //##########################################################################################
    public static abstract class Tksa11Details implements MeasurementDetails {
        public static final String TABLE_NAME = "measurement_details";
    }
}
