/*
 * A machine type for this device that adds nothing to Machine: every constructor and override
 * delegates to the superclass. CREATOR rebuilds instances through the Parcel constructor, the
 * Cursor constructor reads a database row, and the no-arg constructor starts from defaultValues().
 */
package com.soltador.tksa11.objects;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.soltador.objects.Machine;

public class Tksa11Machine extends Machine {

    public static Parcelable.Creator<Tksa11Machine> CREATOR = new Parcelable.Creator<Tksa11Machine>() {
        @Override
        public Tksa11Machine createFromParcel(Parcel source) {
            return new Tksa11Machine(source);
        }

        @Override
        public Tksa11Machine[] newArray(int size) {
            return new Tksa11Machine[size];
        }
    };

    public Tksa11Machine(Parcel in) {
        super(in);
    }

    public Tksa11Machine(Cursor cursor) {
        super(cursor);
    }

    public Tksa11Machine() {
        defaultValues();
    }

    @Override
    protected void defaultValues() {
        super.defaultValues();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }
}
