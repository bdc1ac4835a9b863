/*
 * Keeps the common part of a measurement report and moves it between a Parcel, a provider cursor
 * and ContentValues; subclasses supply the machine and decide whether and how the row is written.
 * The cursor constructor reads the report row, then the rows just after it for the linked results,
 * and ends back on the report row. Subclass constructors that read after super(cursor) therefore
 * still see report columns. Dates travel as millisecond longs, with a negative value for null.
 * Each result link is held both as a stored id and as a loaded result, and getValues prefers the
 * loaded result's id.
 */
package com.soltador.objects;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.soltador.utilities.ImageHelper;
import com.soltador.utilities.ValueFormatter;

import java.util.Date;

/**
 * A measurement report: its own columns of the report row, the signature, and the as-found and
 * as-corrected results stored in rows of their own.
 */
public abstract class Report implements Parcelable {

    private static final String TAG = Report.class.getSimpleName();

    /**
     * Row id; 0 for a report not yet read from the table.
     */
    private long mId;
    private String mName;
    private Date mDate;
    /**
     * New reports start unread, but a row without an "unread" value reads as false.
     */
    private boolean mUnread;
    private String mNotes;
    private String mSerialDeviceUnitS;
    private String mSerialDeviceUnitM;
    /**
     * SYSTEM_DEFAULT for new reports and for rows without a value. From a Parcel it comes back
     * null when null was written.
     */
    private ValueFormatter.DisplayUnit mDisplayUnit;
    private boolean mUsesGap;
    private String mSignatureFile;
    private Date mSignatureDate;
    /**
     * Link ids from the row, kept beside the loaded results so a link is not lost when the result
     * rows are absent from the cursor.
     */
    private long mAsFoundId;
    private long mAsCorrectedId;
    private MeasurementResult mResultAsFound;
    private MeasurementResult mResultAsCorrected;

    protected Report() {
        mDate = new Date();
        mUnread = true;
        mDisplayUnit = ValueFormatter.DisplayUnit.SYSTEM_DEFAULT;
    }

    /**
     * Must read in writeToParcel's order. A subclass reads its own fields after this returns, as
     * CommonReport does with the company.
     */
    protected Report(Parcel in) {
        mId = in.readLong();
        mName = in.readString();
        mDate = readDate(in);
        mUnread = in.readInt() != 0;
        mNotes = in.readString();
        mSerialDeviceUnitS = in.readString();
        mSerialDeviceUnitM = in.readString();
        String unit = in.readString();
        // Enum.valueOf throws IllegalArgumentException for a name that is not a DisplayUnit
        // constant.
        mDisplayUnit = unit != null ? ValueFormatter.DisplayUnit.valueOf(unit) : null;
        mUsesGap = in.readInt() != 0;
        mSignatureFile = in.readString();
        mSignatureDate = readDate(in);
        mAsFoundId = in.readLong();
        mAsCorrectedId = in.readLong();
        mResultAsFound = in.readParcelable(MeasurementResult.class.getClassLoader());
        mResultAsCorrected = in.readParcelable(MeasurementResult.class.getClassLoader());
    }

    /**
     * Reads the report row the cursor is on (the first row when it is before the first). A report
     * cursor of the provider holds the linked as-found and as-corrected result rows right after
     * the report row; they are read too, and the cursor is left on the report row.
     */
    protected Report(Cursor cursor) {
        // A freshly queried cursor sits at -1, before the first row; moving to it gives reportRow
        // a real position.
        if (cursor.getPosition() < 0) {
            cursor.moveToFirst();
        }
        final int reportRow = cursor.getPosition();
        mId = CursorReader.getLong(cursor, "_id", 0);
        mName = CursorReader.getString(cursor, "name", null);
        // The -1 fallback makes toDate turn a missing or NULL date into null.
        mDate = toDate(CursorReader.getLong(cursor, "date", -1));
        mUnread = CursorReader.getBoolean(cursor, "unread", false);
        mNotes = CursorReader.getString(cursor, "notes", null);
        mSerialDeviceUnitS = CursorReader.getString(cursor, "serialdeviceunits", null);
        mSerialDeviceUnitM = CursorReader.getString(cursor, "serialdeviceunitm", null);
        // The fallback is the name of SYSTEM_DEFAULT, so valueOf always gets a name when the
        // column is missing or NULL.
        mDisplayUnit = ValueFormatter.DisplayUnit.valueOf(CursorReader.getString(cursor,
                "displayunit", ValueFormatter.DisplayUnit.SYSTEM_DEFAULT.name()));
        mUsesGap = CursorReader.getBoolean(cursor, "usesgap", false);
        mSignatureFile = CursorReader.getString(cursor, "signaturefile", null);
        mSignatureDate = toDate(CursorReader.getLong(cursor, "signaturedate", -1));
        mAsFoundId = CursorReader.getLong(cursor, "resultasfound", 0);
        mAsCorrectedId = CursorReader.getLong(cursor, "resultascorrected", 0);

        // Example: the report is at row 4 with as-found id 7 and as-corrected id 9. Row 5 is
        // checked for _id 7; it matches, so row 6 is checked for _id 9. With an as-found id of 0,
        // nothing is read and the as-corrected result is looked for at row 5.
        int row = reportRow + 1;
        mResultAsFound = readResult(cursor, row, mAsFoundId);
        if (mResultAsFound != null) {
            row++;
        }
        mResultAsCorrected = readResult(cursor, row, mAsCorrectedId);
        // Returning to the report row lets CommonReport(Cursor) read company and operator after
        // super(cursor); otherwise those reads would come from a result row.
        cursor.moveToPosition(reportRow);
    }

    private static MeasurementResult readResult(Cursor cursor, int row, long id) {
        // Null unless the id is above 0, the row exists, the row has a "horizontalangle" column
        // and its _id equals the link. A row without that column, or with another id, is not taken
        // as this result.
        if (id <= 0 || !cursor.moveToPosition(row) || cursor.getColumnIndex("horizontalangle") < 0
                || CursorReader.getLong(cursor, "_id", 0) != id) {
            return null;
        }
        return new MeasurementResult(cursor);
    }

    private static Date toDate(long time) {
        // Negative means null: -1 gives null, and 0 gives the epoch itself.
        return time < 0 ? null : new Date(time);
    }

    private static Date readDate(Parcel in) {
        return toDate(in.readLong());
    }

    private static void writeDate(Parcel dest, Date date) {
        // -1 marks null, and readDate turns it back into null.
        dest.writeLong(date != null ? date.getTime() : -1);
    }

    /**
     * May be null, as getThumbnail allows for.
     */
    public abstract Machine getMachine();

    /** @return true when the report is to be written to the database. */
    public abstract boolean shouldWeModifyDb();

    /** @return true when the report has no row yet and is to be inserted. */
    public abstract boolean shouldWeUseInsert();

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public Date getDate() {
        return mDate;
    }

    public void setDate(Date date) {
        mDate = date;
    }

    public boolean isUnread() {
        return mUnread;
    }

    public void setUnread(boolean unread) {
        mUnread = unread;
    }

    public String getNotes() {
        return mNotes;
    }

    public void setNotes(String notes) {
        mNotes = notes;
    }

    public String getSerialDeviceUnitS() {
        return mSerialDeviceUnitS;
    }

    public void setSerialDeviceUnitS(String serial) {
        mSerialDeviceUnitS = serial;
    }

    public String getSerialDeviceUnitM() {
        return mSerialDeviceUnitM;
    }

    public void setSerialDeviceUnitM(String serial) {
        mSerialDeviceUnitM = serial;
    }

    public ValueFormatter.DisplayUnit getDisplayUnit() {
        return mDisplayUnit;
    }

    public void setDisplayUnit(ValueFormatter.DisplayUnit displayUnit) {
        mDisplayUnit = displayUnit;
    }

    public boolean usesGap() {
        return mUsesGap;
    }

    public void setUsesGap(boolean usesGap) {
        mUsesGap = usesGap;
    }

    /** Full path of the signature image, or null when the report is not signed. */
    public String getSignatureFile() {
        return mSignatureFile;
    }

    public void setSignatureFile(String signatureFile) {
        mSignatureFile = signatureFile;
    }

    public Date getSignatureDate() {
        return mSignatureDate;
    }

    public void setSignatureDate(Date signatureDate) {
        mSignatureDate = signatureDate;
    }

    public void setAsFoundId(long id) {
        mAsFoundId = id;
    }

    public void setAsCorrectedId(long id) {
        mAsCorrectedId = id;
    }

    public MeasurementResult getResultAsFound() {
        return mResultAsFound;
    }

    public void setResultAsFound(MeasurementResult result) {
        mResultAsFound = result;
    }

    public MeasurementResult getResultAsCorrected() {
        return mResultAsCorrected;
    }

    public void setResultAsCorrected(MeasurementResult result) {
        mResultAsCorrected = result;
    }

    /** The machine's thumbnail, shown for the report in the list. */
    public Bitmap getThumbnail() {
        // Null when the subclass has no machine yet; getValues stores the result as the
        // "thumbnail" column.
        return getMachine() != null ? getMachine().getThumbnail() : null;
    }

    private static long linkedId(MeasurementResult result, long storedId) {
        // Example: a result with id 12 and stored id 5 gives 12. A result not yet inserted (id 0)
        // with stored id 5 gives 5. Neither gives 0, which getValues writes as NULL.
        return result != null && result.getId() > 0 ? result.getId() : storedId;
    }

    /**
     * The report's own columns; the row id and the created/updated/deleted times are the
     * provider's to give.
     */
    public ContentValues getValues() {
        ContentValues cv = new ContentValues();
        cv.put("name", mName);
        // A null Long is stored as NULL; otherwise the value is milliseconds since the epoch.
        cv.put("date", mDate != null ? mDate.getTime() : null);
        cv.put("unread", mUnread ? 1 : 0);
        cv.put("notes", mNotes);
        cv.put("serialdeviceunits", mSerialDeviceUnitS);
        cv.put("serialdeviceunitm", mSerialDeviceUnitM);
        cv.put("displayunit", mDisplayUnit != null ? mDisplayUnit.name() : null);
        cv.put("usesgap", mUsesGap ? 1 : 0);
        cv.put("signaturefile", mSignatureFile);
        cv.put("signaturedate", mSignatureDate != null ? mSignatureDate.getTime() : null);
        cv.put("thumbnail", ImageHelper.getBytes(getThumbnail()));
        long asFoundId = linkedId(mResultAsFound, mAsFoundId);
        // An id of 0 or less is written as NULL rather than as 0.
        cv.put("resultasfound", asFoundId > 0 ? asFoundId : null);
        long asCorrectedId = linkedId(mResultAsCorrected, mAsCorrectedId);
        cv.put("resultascorrected", asCorrectedId > 0 ? asCorrectedId : null);
        return cv;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor; the two results may be null, and readParcelable
        // restores them as null.
        dest.writeLong(mId);
        dest.writeString(mName);
        writeDate(dest, mDate);
        dest.writeInt(mUnread ? 1 : 0);
        dest.writeString(mNotes);
        dest.writeString(mSerialDeviceUnitS);
        dest.writeString(mSerialDeviceUnitM);
        dest.writeString(mDisplayUnit != null ? mDisplayUnit.name() : null);
        dest.writeInt(mUsesGap ? 1 : 0);
        dest.writeString(mSignatureFile);
        writeDate(dest, mSignatureDate);
        dest.writeLong(mAsFoundId);
        dest.writeLong(mAsCorrectedId);
        dest.writeParcelable(mResultAsFound, flags);
        dest.writeParcelable(mResultAsCorrected, flags);
    }
}
