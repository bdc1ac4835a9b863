package com.soltador.common.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Connection state the service reports to its connection listeners. Parcelable (by name) for the
 * AIDL interfaces.
 */
public enum SensorState implements Parcelable {
    IDLE,
    CONNECTING,
    CONNECTED;

    public static final Creator<SensorState> CREATOR = new Creator<SensorState>() {
        @Override
        public SensorState createFromParcel(Parcel source) {
            // Read by name, so renaming a constant breaks parcels written with the old name. An
            // unknown name makes valueOf throw IllegalArgumentException.
            return SensorState.valueOf(source.readString());
        }

        @Override
        public SensorState[] newArray(int size) {
            return new SensorState[size];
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
