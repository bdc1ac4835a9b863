/*
 * Carries two strings, the company name and the operator, between a Parcel, a cursor row and
 * ContentValues under the "company" and "operator" columns. The Parcel constructor and
 * writeToParcel use the same order, company then operator, and must be changed together.
 */
package com.soltador.objects;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The company a report is made for and the operator who made it; stored as columns of the report
 * row.
 */
public class Company implements Parcelable {

    private static final String TAG = Company.class.getSimpleName();

    /**
     * readParcelable, as used by CommonReport, finds this creator to rebuild a Company through the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<Company> CREATOR = new Parcelable.Creator<Company>() {
        @Override
        public Company createFromParcel(Parcel source) {
            return new Company(source);
        }

        @Override
        public Company[] newArray(int size) {
            return new Company[size];
        }
    };

    private String mCompany;
    private String mOperator;

    public Company() {
    }

    public Company(String company, String operator) {
        mCompany = company;
        mOperator = operator;
    }

    public Company(Parcel in) {
        mCompany = in.readString();
        mOperator = in.readString();
    }

    /**
     * A missing or NULL column leaves its field null rather than failing.
     */
    public Company(Cursor cursor) {
        mCompany = CursorReader.getString(cursor, "company", null);
        mOperator = CursorReader.getString(cursor, "operator", null);
    }

    public String getCompany() {
        return mCompany;
    }

    public void setCompany(String company) {
        mCompany = company;
    }

    public String getOperator() {
        return mOperator;
    }

    public void setOperator(String operator) {
        mOperator = operator;
    }

    public ContentValues getValues() {
        ContentValues cv = new ContentValues();
        // ContentValues keeps null values, so both keys are put even when a field is null, and a
        // null field clears its column.
        cv.put("company", mCompany);
        cv.put("operator", mOperator);
        return cv;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mCompany);
        dest.writeString(mOperator);
    }
}
