/*
 * Holds one alignment result with its row id and moves it between a cursor row, ContentValues and
 * a Parcel. Report reads these from the rows that follow a report row and matches them by id. An
 * id of 0 means the result has no row yet, and Report then falls back to its stored link id.
 */
package com.soltador.objects;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One alignment result: the vertical and horizontal angle (as a ratio) and offset (in metres) at
 * the coupling. Stored as a row of its own that the report links to.
 */
public class MeasurementResult implements Parcelable {

    private static final String TAG = MeasurementResult.class.getSimpleName();

    /**
     * Report's readParcelable calls for the as-found and as-corrected results go through this
     * creator.
     */
    public static final Parcelable.Creator<MeasurementResult> CREATOR = new Parcelable.Creator<MeasurementResult>() {
        @Override
        public MeasurementResult createFromParcel(Parcel source) {
            return new MeasurementResult(source);
        }

        @Override
        public MeasurementResult[] newArray(int size) {
            return new MeasurementResult[size];
        }
    };

    /**
     * Row id. It stays 0 until a row is read or setId is called, and Report counts only values
     * above 0 as a link.
     */
    private long mId;
    private double mVerticalAngle;
    private double mVerticalOffset;
    private double mHorizontalAngle;
    private double mHorizontalOffset;

    public MeasurementResult() {
    }

    public MeasurementResult(Cursor cursor) {
        // Missing or NULL columns read as 0. A row without "_id" therefore gives an id of 0, which
        // Report's readResult never matches to a link.
        mId = CursorReader.getLong(cursor, "_id", 0);
        mVerticalAngle = CursorReader.getDouble(cursor, "verticalangle", 0);
        mVerticalOffset = CursorReader.getDouble(cursor, "verticaloffset", 0);
        mHorizontalAngle = CursorReader.getDouble(cursor, "horizontalangle", 0);
        mHorizontalOffset = CursorReader.getDouble(cursor, "horizontaloffset", 0);
    }

    public MeasurementResult(Parcel in) {
        mId = in.readLong();
        mVerticalAngle = in.readDouble();
        mVerticalOffset = in.readDouble();
        mHorizontalAngle = in.readDouble();
        mHorizontalOffset = in.readDouble();
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public double getVerticalAngle() {
        return mVerticalAngle;
    }

    public void setVerticalAngle(double verticalAngle) {
        mVerticalAngle = verticalAngle;
    }

    public double getVerticalOffset() {
        return mVerticalOffset;
    }

    public void setVerticalOffset(double verticalOffset) {
        mVerticalOffset = verticalOffset;
    }

    public double getHorizontalAngle() {
        return mHorizontalAngle;
    }

    public void setHorizontalAngle(double horizontalAngle) {
        mHorizontalAngle = horizontalAngle;
    }

    public double getHorizontalOffset() {
        return mHorizontalOffset;
    }

    public void setHorizontalOffset(double horizontalOffset) {
        mHorizontalOffset = horizontalOffset;
    }

    /**
     * The result's columns; the row id is the provider's to give.
     */
    public ContentValues getValues() {
        // "_id" is left out, so an insert gets a new id from the table. For Report.getValues to
        // use that id as the link, setId has to be given it.
        ContentValues cv = new ContentValues();
        cv.put("verticalangle", mVerticalAngle);
        cv.put("verticaloffset", mVerticalOffset);
        cv.put("horizontalangle", mHorizontalAngle);
        cv.put("horizontaloffset", mHorizontalOffset);
        return cv;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor: id, then vertical angle, vertical offset,
        // horizontal angle and horizontal offset.
        dest.writeLong(mId);
        dest.writeDouble(mVerticalAngle);
        dest.writeDouble(mVerticalOffset);
        dest.writeDouble(mHorizontalAngle);
        dest.writeDouble(mHorizontalOffset);
    }
}
