/*
 * Joins a Report to its Company and to a machine of the subclass's type T. Report's part always
 * goes first and the company right after it. The Parcel constructor reads the company just after
 * super(in), in the order writeToParcel writes it. The Cursor constructor reads it once
 * super(cursor) has put the cursor back on the report row.
 */
package com.soltador.objects;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;

/**
 * A report with its company and the machine it was measured on. The company goes to the parcel
 * and the report row here; the machine is the subclass's to write.
 */
public abstract class CommonReport<T extends Machine> extends Report {

    private static final String TAG = CommonReport.class.getSimpleName();

    private Company mCompany;
    private T mMachine;

    protected CommonReport() {
        super();
    }

    protected CommonReport(Company company, T machine) {
        super();
        setCompany(company);
        setMachine(machine);
    }

    protected CommonReport(Parcel in) {
        super(in);
        // Read here, after every Report field, because writeToParcel writes the company after
        // super.writeToParcel; swapping either side shifts every later read.
        mCompany = in.readParcelable(Company.class.getClassLoader());
    }

    protected CommonReport(Cursor cursor) {
        super(cursor);
        mCompany = new Company(cursor);
    }

    public Company getCompany() {
        return mCompany;
    }

    public void setCompany(Company company) {
        mCompany = company;
    }

    @Override
    public T getMachine() {
        return mMachine;
    }

    public void setMachine(T machine) {
        mMachine = machine;
    }

    @Override
    public ContentValues getValues() {
        ContentValues cv = super.getValues();
        // Both branches leave the "company" and "operator" keys in the values. An update with a
        // null company therefore clears those columns instead of keeping the old ones.
        if (mCompany != null) {
            cv.putAll(mCompany.getValues());
        } else {
            cv.putNull("company");
            cv.putNull("operator");
        }
        return cv;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mCompany, flags);
    }
}
