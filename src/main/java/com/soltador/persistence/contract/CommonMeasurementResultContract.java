package com.soltador.persistence.contract;

/**
 * The columns every measurement result table has, with their SQL types in the same order. A
 * product contract appends its own columns and types with concat and writes the table's SQL.
 */
public abstract class CommonMeasurementResultContract {

    public interface MeasurementResult {
        String TABLE_NAME = "measurement_result";
        String _ID = "_id";
        String VERTICAL_ANGLE = "verticalangle";
        String VERTICAL_OFFSET = "verticaloffset";
        String HORIZONTAL_ANGLE = "horizontalangle";
        String HORIZONTAL_OFFSET = "horizontaloffset";
        String CREATED_AT = "created_at";
        String UPDATED_AT = "updated_at";
        String DELETED_AT = "deleted_at";
    }

    public static final String[] ALL_COLUMNS = {
            MeasurementResult._ID,
            MeasurementResult.VERTICAL_ANGLE,
            MeasurementResult.VERTICAL_OFFSET,
            MeasurementResult.HORIZONTAL_ANGLE,
            MeasurementResult.HORIZONTAL_OFFSET,
            MeasurementResult.CREATED_AT,
            MeasurementResult.UPDATED_AT,
            MeasurementResult.DELETED_AT
    };

    public static final String[] COLUMN_TYPES = {
            "INTEGER PRIMARY KEY AUTOINCREMENT", // _id
            "REAL",    // verticalangle
            "REAL",    // verticaloffset
            "REAL",    // horizontalangle
            "REAL",    // horizontaloffset
            "INTEGER", // created_at
            "INTEGER", // updated_at
            "INTEGER"  // deleted_at
    };

    /** The table's CREATE statement. */
    public abstract String SQL_CREATE();

    /** The table's DROP statement. */
    public abstract String SQL_DELETE();

    /** first followed by second. */
    protected static String[] concat(String[] first, String[] second) {
        return CommonMeasurementDetailsContract.concat(first, second);
    }
}
