package com.soltador.common.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Which of the two units of a measurement a value belongs to. Travels through the service's AIDL
 * interfaces, so it is Parcelable (by name).
 */
public enum DeviceType implements Parcelable {
    STATIONARY,
    MOVABLE;

    public static final Creator<DeviceType> CREATOR = new Creator<DeviceType>() {
        @Override
        public DeviceType createFromParcel(Parcel source) {
            // Read by name, so renaming a constant breaks parcels written with the old name. An
            // unknown name makes valueOf throw IllegalArgumentException.
            return DeviceType.valueOf(source.readString());
        }

        @Override
        public DeviceType[] newArray(int size) {
            return new DeviceType[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match createFromParcel: a single string, the constant's name.
        dest.writeString(name());
    }
}
