/*
 * Defines the measurement_result table in the same way as the details contract. Column-name and
 * type arrays come from concat, are checked for equal length, and are joined by index into a
 * CREATE TABLE IF NOT EXISTS statement.
 */
package com.soltador.tksa11.persistence.contracts;

import com.soltador.persistence.contract.CommonMeasurementResultContract;
import com.soltador.utilities.Log;

public final class Tksa11ResultsContract extends CommonMeasurementResultContract {
    private static final String TAG = Tksa11ResultsContract.class.getSimpleName();

    //##########################################################################################
    // RESULT COLUMN DEFINITIONS
    //##########################################################################################
    public static final String[] TKSA11_COLUMNS = { };
    public static final String[] ALL_COLUMNS = concat(CommonMeasurementResultContract.ALL_COLUMNS, TKSA11_COLUMNS);
    public static final String[] TKSA11_TYPES = { };
    public static final String[] COLUMN_TYPES = concat(CommonMeasurementResultContract.COLUMN_TYPES, TKSA11_TYPES);

    @Override
    public String SQL_CREATE() {
        Log.d(TAG, "SQL_CREATE()");
        if (ALL_COLUMNS.length != COLUMN_TYPES.length)
            throw new RuntimeException("Unaligned table columns and types");

        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE IF NOT EXISTS ");
        builder.append("measurement_result");
        builder.append(" (\n");
        // Commas go only between pairs, and the closing "\n);" is appended after the loop. With
        // columns a and b of types X and Y the body reads "a X,\nb Y\n);". With no columns the
        // parenthesis is still closed.
        for (int i = 0; i < ALL_COLUMNS.length; i ++){
            builder.append(ALL_COLUMNS[i]);
            builder.append(" ");
            builder.append(COLUMN_TYPES[i]);
            if (i < ALL_COLUMNS.length - 1)
                builder.append(",\n");
        }
        builder.append("\n);");
        return builder.toString();
    }

    @Override
    public String SQL_DELETE() {
        Log.d(TAG, "SQL_DELETE()");
        return null;
    }

    //##########################################################################################
    // RESULT UTILITY CLASS
    //##########################################################################################
    public interface MeasurementResult extends CommonMeasurementResultContract.MeasurementResult{ }
}
