/*
 * Holds the machine half of a report row: ids, tag, photo name, thumbnail, distances, tolerances,
 * speed range, flags and thermal growth, and moves it through a Parcel and a cursor. The cursor
 * constructor applies defaultValues first, then lets each present, non-NULL column overwrite its
 * field, so a row lacking a column keeps the default. Reading and writing the Parcel list the
 * fields in one fixed order that both sides must share field for field.
 */
package com.soltador.objects;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The machine a report is measured on: its id, photo, distances (metres, coupling C, sensor S,
 * sensor M, front foot F1, back foot F2) and tolerances (angles as ratios, offsets in metres).
 * Its values are stored as columns of the report row.
 */
public abstract class Machine implements Parcelable {

    private static final String TAG = Machine.class.getSimpleName();

    private String mMachineId;
    private String mMachineUuid;
    private String mRawTag;
    private String mPhotoData;
    /**
     * Decoded from the "thumbnail" blob of the row; in a Parcel it travels as a Bitmap parcelable.
     */
    private Bitmap mThumbnail;
    /**
     * Distances in metres. The coupling diameter and S-to-C get no default and start at 0; the
     * other three get 0.1, 0.1 and 0.2 when defaultValues runs.
     */
    private double mCouplingDiameter;
    private double mLengthSToC;
    private double mLengthCToM;
    private double mLengthMToF1;
    private double mLengthF1ToF2;
    /**
     * Angle tolerances are ratios and offset tolerances metres. By default each excellent value is
     * half the acceptable one: 0.008 gives 0.004, and 0.0001 gives 0.00005.
     */
    private double mAcceptableAngleTolerance;
    private double mAcceptableOffsetTolerance;
    private double mExcellentAngleTolerance;
    private double mExcellentOffsetTolerance;
    /**
     * Free text such as "1000-2000", stored in a TEXT column and not parsed here.
     */
    private String mToleranceRpm;
    /**
     * Both flags go to a Parcel as 1 or 0 and come from INTEGER columns, where any non-zero value
     * reads as true.
     */
    private boolean mSoftFootCheckPerformed;
    private boolean mUsesGap;
    /**
     * The four thermal growth values fall back to 0 when their column is missing or NULL;
     * defaultValues does not set them.
     */
    private double mThermalGrowthVerticalOffset;
    private double mThermalGrowthHorizontalOffset;
    private double mThermalGrowthVerticalAngle;
    private double mThermalGrowthHorizontalAngle;

    /**
     * Unlike the cursor constructor, it does not apply defaultValues, so every field starts at
     * null, 0 or false.
     */
    protected Machine() {
    }

    /**
     * Reads in exactly the order writeToParcel writes. A new field must be added at the same place
     * in both, or every later value is read shifted.
     */
    protected Machine(Parcel in) {
        mMachineId = in.readString();
        mMachineUuid = in.readString();
        mRawTag = in.readString();
        mPhotoData = in.readString();
        // readParcelable gives back null when writeToParcel wrote a null thumbnail.
        mThumbnail = in.readParcelable(Bitmap.class.getClassLoader());
        mCouplingDiameter = in.readDouble();
        mLengthSToC = in.readDouble();
        mLengthCToM = in.readDouble();
        mLengthMToF1 = in.readDouble();
        mLengthF1ToF2 = in.readDouble();
        mAcceptableAngleTolerance = in.readDouble();
        mAcceptableOffsetTolerance = in.readDouble();
        mExcellentAngleTolerance = in.readDouble();
        mExcellentOffsetTolerance = in.readDouble();
        mToleranceRpm = in.readString();
        mSoftFootCheckPerformed = in.readInt() != 0;
        mUsesGap = in.readInt() != 0;
        mThermalGrowthVerticalOffset = in.readDouble();
        mThermalGrowthHorizontalOffset = in.readDouble();
        mThermalGrowthVerticalAngle = in.readDouble();
        mThermalGrowthHorizontalAngle = in.readDouble();
    }

    /**
     * Reads the machine columns of the cursor's current report row; a missing column keeps its
     * default value.
     */
    protected Machine(Cursor cursor) {
        // Must run before the reads below. Each read passes the field's current value as its
        // fallback, so a missing or NULL column keeps the default; for example, no "lengthctom"
        // column leaves 0.1.
        defaultValues();
        mMachineId = CursorReader.getString(cursor, "machineid", mMachineId);
        mMachineUuid = CursorReader.getString(cursor, "machineUuid", mMachineUuid);
        mPhotoData = CursorReader.getString(cursor, "photodata", mPhotoData);
        // getBlob gives null for a missing or NULL column, and the thumbnail then stays as it was.
        // BitmapFactory also returns null for bytes it cannot decode.
        byte[] thumbnail = CursorReader.getBlob(cursor, "thumbnail");
        if (thumbnail != null) {
            mThumbnail = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
        }
        mCouplingDiameter = CursorReader.getDouble(cursor, "couplingdiameter", mCouplingDiameter);
        mLengthSToC = CursorReader.getDouble(cursor, "lengthstoc", mLengthSToC);
        mLengthCToM = CursorReader.getDouble(cursor, "lengthctom", mLengthCToM);
        mLengthMToF1 = CursorReader.getDouble(cursor, "lengthmtof1", mLengthMToF1);
        mLengthF1ToF2 = CursorReader.getDouble(cursor, "lengthf1tof2", mLengthF1ToF2);
        mAcceptableAngleTolerance = CursorReader.getDouble(cursor, "acceptableangletolerance", mAcceptableAngleTolerance);
        mAcceptableOffsetTolerance = CursorReader.getDouble(cursor, "acceptableoffsettolerance", mAcceptableOffsetTolerance);
        mExcellentAngleTolerance = CursorReader.getDouble(cursor, "excellentangletolerance", mExcellentAngleTolerance);
        mExcellentOffsetTolerance = CursorReader.getDouble(cursor, "excellentoffsettolerance", mExcellentOffsetTolerance);
        mToleranceRpm = CursorReader.getString(cursor, "tolerancerpm", mToleranceRpm);
        mSoftFootCheckPerformed = CursorReader.getBoolean(cursor, "softfootcheckperformed", mSoftFootCheckPerformed);
        mUsesGap = CursorReader.getBoolean(cursor, "usesgap", mUsesGap);
        // A literal 0 rather than the field, which holds 0 anyway at this point.
        mThermalGrowthVerticalOffset = CursorReader.getDouble(cursor, "thermalgrowthverticaloffset", 0);
        mThermalGrowthHorizontalOffset = CursorReader.getDouble(cursor, "thermalgrowthhorizontaloffset", 0);
        mThermalGrowthVerticalAngle = CursorReader.getDouble(cursor, "thermalgrowthverticalangle", 0);
        mThermalGrowthHorizontalAngle = CursorReader.getDouble(cursor, "thermalgrowthhorizontalangle", 0);
    }

    /**
     * The values of a new machine: the default tolerances of the machine information screen
     * (1000-2000 rpm, 0.008 angle, 0.1 mm offset; excellent is half of acceptable) and
     * 100 / 100 / 200 mm distances.
     */
    protected void defaultValues() {
        mToleranceRpm = "1000-2000";
        mAcceptableAngleTolerance = 0.008;
        // 0.0001 m is the 0.1 mm of the doc above.
        mAcceptableOffsetTolerance = 0.0001;
        // Derived from the lines above, so changing an acceptable default moves the excellent one
        // with it.
        mExcellentAngleTolerance = mAcceptableAngleTolerance / 2;
        mExcellentOffsetTolerance = mAcceptableOffsetTolerance / 2;
        mLengthCToM = 0.1;
        mLengthMToF1 = 0.1;
        mLengthF1ToF2 = 0.2;
    }

    public String getMachineId() {
        return mMachineId;
    }

    public void setMachineId(String machineId) {
        mMachineId = machineId;
    }

    public String getMachineUuid() {
        return mMachineUuid;
    }

    public void setMachineUuid(String machineUuid) {
        mMachineUuid = machineUuid;
    }

    /** The text of the machine's QR tag, if it was scanned. */
    public String getRawTag() {
        return mRawTag;
    }

    /** File name of the machine photo in the private files. */
    public String getPhotoData() {
        return mPhotoData;
    }

    public void setPhotoData(String photoData) {
        mPhotoData = photoData;
    }

    public Bitmap getThumbnail() {
        return mThumbnail;
    }

    public void setThumbnail(Bitmap thumbnail) {
        mThumbnail = thumbnail;
    }

    public double getCouplingDiameter() {
        return mCouplingDiameter;
    }

    public void setCouplingDiameter(double couplingDiameter) {
        mCouplingDiameter = couplingDiameter;
    }

    public double getLengthSToC() {
        return mLengthSToC;
    }

    public void setLengthSToC(double length) {
        mLengthSToC = length;
    }

    public double getLengthCToM() {
        return mLengthCToM;
    }

    public void setLengthCToM(double length) {
        mLengthCToM = length;
    }

    public double getLengthMToF1() {
        return mLengthMToF1;
    }

    public void setLengthMToF1(double length) {
        mLengthMToF1 = length;
    }

    public double getLengthF1ToF2() {
        return mLengthF1ToF2;
    }

    public void setLengthF1ToF2(double length) {
        mLengthF1ToF2 = length;
    }

    public double getAcceptableAngleTolerance() {
        return mAcceptableAngleTolerance;
    }

    public void setAcceptableAngleTolerance(double tolerance) {
        mAcceptableAngleTolerance = tolerance;
    }

    public double getAcceptableOffsetTolerance() {
        return mAcceptableOffsetTolerance;
    }

    public void setAcceptableOffsetTolerance(double tolerance) {
        mAcceptableOffsetTolerance = tolerance;
    }

    public double getExcellentAngleTolerance() {
        return mExcellentAngleTolerance;
    }

    public void setExcellentAngleTolerance(double tolerance) {
        mExcellentAngleTolerance = tolerance;
    }

    public double getExcellentOffsetTolerance() {
        return mExcellentOffsetTolerance;
    }

    public void setExcellentOffsetTolerance(double tolerance) {
        mExcellentOffsetTolerance = tolerance;
    }

    /** The speed range the tolerances are for, e.g. "1000-2000". */
    public String getToleranceRpm() {
        return mToleranceRpm;
    }

    public void setToleranceRpm(String toleranceRpm) {
        mToleranceRpm = toleranceRpm;
    }

    /**
     * This and the four thermal growth values have no setters here; being private, they change
     * only in the Parcel and cursor constructors.
     */
    public boolean isSoftFootCheckPerformed() {
        return mSoftFootCheckPerformed;
    }

    /**
     * Read from the same "usesgap" column that Report reads into its own flag.
     */
    public boolean usesGap() {
        return mUsesGap;
    }

    public double getThermalGrowthVerticalOffset() {
        return mThermalGrowthVerticalOffset;
    }

    public double getThermalGrowthHorizontalOffset() {
        return mThermalGrowthHorizontalOffset;
    }

    public double getThermalGrowthVerticalAngle() {
        return mThermalGrowthVerticalAngle;
    }

    public double getThermalGrowthHorizontalAngle() {
        return mThermalGrowthHorizontalAngle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Strings and the thumbnail may be null here; the order must stay the Parcel constructor's
        // order.
        dest.writeString(mMachineId);
        dest.writeString(mMachineUuid);
        dest.writeString(mRawTag);
        dest.writeString(mPhotoData);
        dest.writeParcelable(mThumbnail, flags);
        dest.writeDouble(mCouplingDiameter);
        dest.writeDouble(mLengthSToC);
        dest.writeDouble(mLengthCToM);
        dest.writeDouble(mLengthMToF1);
        dest.writeDouble(mLengthF1ToF2);
        dest.writeDouble(mAcceptableAngleTolerance);
        dest.writeDouble(mAcceptableOffsetTolerance);
        dest.writeDouble(mExcellentAngleTolerance);
        dest.writeDouble(mExcellentOffsetTolerance);
        dest.writeString(mToleranceRpm);
        // Written as 1 or 0 so that the constructor's readInt() != 0 restores the flag.
        dest.writeInt(mSoftFootCheckPerformed ? 1 : 0);
        dest.writeInt(mUsesGap ? 1 : 0);
        dest.writeDouble(mThermalGrowthVerticalOffset);
        dest.writeDouble(mThermalGrowthHorizontalOffset);
        dest.writeDouble(mThermalGrowthVerticalAngle);
        dest.writeDouble(mThermalGrowthHorizontalAngle);
    }
}
