/*
 * A device-specific measurement result that leaves its fields, database values and parcel format
 * to MeasurementResult. CREATOR and the Parcel constructor let it be passed between Android
 * components. The Cursor constructor loads it from a query row.
 */
package com.soltador.tksa11.objects;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.soltador.objects.MeasurementResult;

public class Tksa11MeasurementResult extends MeasurementResult {

    public static final Parcelable.Creator<Tksa11MeasurementResult> CREATOR = new Parcelable.Creator<Tksa11MeasurementResult>() {
        @Override
        public Tksa11MeasurementResult createFromParcel(Parcel source) {
            return new Tksa11MeasurementResult(source);
        }

        @Override
        public Tksa11MeasurementResult[] newArray(int size) {
            return new Tksa11MeasurementResult[size];
        }
    };

    public Tksa11MeasurementResult(){
        super();
    }

    public Tksa11MeasurementResult(Cursor cursor) {
        super(cursor);
    }

    public Tksa11MeasurementResult(Parcel source) {
        super(source);
    }

    @Override
    public ContentValues getValues() {
        return super.getValues();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    @Override
    public int describeContents() {
        // Returning 0 declares that the parcel holds no file descriptors.
        return 0;
    }
}
