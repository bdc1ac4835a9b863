/*
 * Names the columns shared by report tables and pairs each with its SQL type in two parallel
 * arrays of 37 entries: ALL_COLUMNS[i] has the type COLUMN_TYPES[i]. concat joins a product's
 * names and types to these, and calling it the same way for both arrays keeps the pairs aligned.
 * The names are the keys that Report, Company and Machine use for ContentValues and cursor reads.
 */
package com.soltador.persistence.contract;

/**
 * The columns every report (details) table has, with their SQL types in the same order. A product
 * contract appends its own columns and types with concat and writes the table's SQL.
 */
public abstract class CommonMeasurementDetailsContract {

    /**
     * Order here does not fix the arrays' order: excellentoffsettolerance comes before
     * tolerancerpm here but is last in both arrays.
     */
    public interface MeasurementDetails {
        String _ID = "_id";
        String NAME = "name";
        String DATE = "date";
        String UNREAD = "unread";
        String NOTES = "notes";
        String COMPANY = "company";
        String OPERATOR = "operator";
        String SERIAL_DEVICE_UNIT_S = "serialdeviceunits";
        String SERIAL_DEVICE_UNIT_M = "serialdeviceunitm";
        String DISPLAY_UNIT = "displayunit";
        String USES_GAP = "usesgap";
        String SIGNATURE_FILE = "signaturefile";
        String SIGNATURE_DATE = "signaturedate";
        String THUMBNAIL = "thumbnail";
        String RESULT_AS_FOUND = "resultasfound";
        String RESULT_AS_CORRECTED = "resultascorrected";
        String MACHINE_ID = "machineid";
        String PHOTO_DATA = "photodata";
        String COUPLING_DIAMETER = "couplingdiameter";
        String LENGTH_S_TO_C = "lengthstoc";
        String LENGTH_C_TO_M = "lengthctom";
        String LENGTH_M_TO_F1 = "lengthmtof1";
        String LENGTH_F1_TO_F2 = "lengthf1tof2";
        String ACCEPTABLE_ANGLE_TOLERANCE = "acceptableangletolerance";
        String ACCEPTABLE_OFFSET_TOLERANCE = "acceptableoffsettolerance";
        String EXCELLENT_ANGLE_TOLERANCE = "excellentangletolerance";
        String EXCELLENT_OFFSET_TOLERANCE = "excellentoffsettolerance";
        String TOLERANCE_RPM = "tolerancerpm";
        String SOFT_FOOT_CHECK_PERFORMED = "softfootcheckperformed";
        String THERMAL_GROWTH_VERTICAL_OFFSET = "thermalgrowthverticaloffset";
        String THERMAL_GROWTH_HORIZONTAL_OFFSET = "thermalgrowthhorizontaloffset";
        String THERMAL_GROWTH_VERTICAL_ANGLE = "thermalgrowthverticalangle";
        String THERMAL_GROWTH_HORIZONTAL_ANGLE = "thermalgrowthhorizontalangle";
        /**
         * None of the getValues methods shown put these three columns.
         */
        String CREATED_AT = "created_at";
        String UPDATED_AT = "updated_at";
        String DELETED_AT = "deleted_at";
        /**
         * The only mixed-case name; Machine reads it with this exact spelling.
         */
        String MACHINE_UUID = "machineUuid";
    }

    /**
     * Position i must name the column typed by COLUMN_TYPES[i]. Moving or inserting a name means
     * doing the same to its type; for example, index 36 pairs excellentoffsettolerance with REAL.
     */
    public static final String[] ALL_COLUMNS = {
            MeasurementDetails._ID,
            MeasurementDetails.NAME,
            MeasurementDetails.DATE,
            MeasurementDetails.UNREAD,
            MeasurementDetails.NOTES,
            MeasurementDetails.COMPANY,
            MeasurementDetails.OPERATOR,
            MeasurementDetails.SERIAL_DEVICE_UNIT_S,
            MeasurementDetails.SERIAL_DEVICE_UNIT_M,
            MeasurementDetails.DISPLAY_UNIT,
            MeasurementDetails.USES_GAP,
            MeasurementDetails.SIGNATURE_FILE,
            MeasurementDetails.SIGNATURE_DATE,
            MeasurementDetails.THUMBNAIL,
            MeasurementDetails.RESULT_AS_FOUND,
            MeasurementDetails.RESULT_AS_CORRECTED,
            MeasurementDetails.MACHINE_ID,
            MeasurementDetails.PHOTO_DATA,
            MeasurementDetails.COUPLING_DIAMETER,
            MeasurementDetails.LENGTH_S_TO_C,
            MeasurementDetails.LENGTH_C_TO_M,
            MeasurementDetails.LENGTH_M_TO_F1,
            MeasurementDetails.LENGTH_F1_TO_F2,
            MeasurementDetails.ACCEPTABLE_ANGLE_TOLERANCE,
            MeasurementDetails.ACCEPTABLE_OFFSET_TOLERANCE,
            MeasurementDetails.EXCELLENT_ANGLE_TOLERANCE,
            MeasurementDetails.TOLERANCE_RPM,
            MeasurementDetails.SOFT_FOOT_CHECK_PERFORMED,
            MeasurementDetails.THERMAL_GROWTH_VERTICAL_OFFSET,
            MeasurementDetails.THERMAL_GROWTH_HORIZONTAL_OFFSET,
            MeasurementDetails.THERMAL_GROWTH_VERTICAL_ANGLE,
            MeasurementDetails.THERMAL_GROWTH_HORIZONTAL_ANGLE,
            MeasurementDetails.CREATED_AT,
            MeasurementDetails.UPDATED_AT,
            MeasurementDetails.DELETED_AT,
            MeasurementDetails.MACHINE_UUID,
            MeasurementDetails.EXCELLENT_OFFSET_TOLERANCE
    };

    /**
     * SQLite assigns _id on insert, and Report and MeasurementResult leave it out of getValues.
     * Dates are stored as INTEGER milliseconds, and flags as INTEGER 1 or 0.
     */
    public static final String[] COLUMN_TYPES = {
            "INTEGER PRIMARY KEY AUTOINCREMENT", // _id
            "TEXT",    // name
            "INTEGER", // date
            "INTEGER", // unread
            "TEXT",    // notes
            "TEXT",    // company
            "TEXT",    // operator
            "TEXT",    // serialdeviceunits
            "TEXT",    // serialdeviceunitm
            "TEXT",    // displayunit
            "INTEGER", // usesgap
            "TEXT",    // signaturefile
            "INTEGER", // signaturedate
            "BLOB",    // thumbnail
            "INTEGER", // resultasfound
            "INTEGER", // resultascorrected
            "TEXT",    // machineid
            "TEXT",    // photodata
            "REAL",    // couplingdiameter
            "REAL",    // lengthstoc
            "REAL",    // lengthctom
            "REAL",    // lengthmtof1
            "REAL",    // lengthf1tof2
            "REAL",    // acceptableangletolerance
            "REAL",    // acceptableoffsettolerance
            "REAL",    // excellentangletolerance
            "TEXT",    // tolerancerpm
            "INTEGER", // softfootcheckperformed
            "REAL",    // thermalgrowthverticaloffset
            "REAL",    // thermalgrowthhorizontaloffset
            "REAL",    // thermalgrowthverticalangle
            "REAL",    // thermalgrowthhorizontalangle
            "INTEGER", // created_at
            "INTEGER", // updated_at
            "INTEGER", // deleted_at
            "TEXT",    // machineUuid
            "REAL"     // excellentoffsettolerance
    };

    /** The table's CREATE statement. */
    public abstract String SQL_CREATE();

    /** The table's DROP statement. */
    public abstract String SQL_DELETE();

    /** first followed by second. */
    protected static String[] concat(String[] first, String[] second) {
        // Example: a first array of 37 and a second of 3 give 40 entries, with the second at
        // indexes 37 to 39. A null array fails with NullPointerException at .length.
        String[] both = new String[first.length + second.length];
        System.arraycopy(first, 0, both, 0, first.length);
        // The second copy starts at first.length, right after the last element of first.
        System.arraycopy(second, 0, both, first.length, second.length);
        return both;
    }
}
