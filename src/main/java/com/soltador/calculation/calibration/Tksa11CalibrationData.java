package com.soltador.calculation.calibration;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * The unit's 220-byte calibration block, little-endian: [0] int version, [4] and [8] uint32
 * timestamps, [12] 18 floats of accelerometer data (two 3x3 matrices, row-major), [84] uint32
 * timestamp, [88] 11 reference distances in mm, [132] 11 raw readings of sensor A at those
 * distances, [176] the same for sensor B. A shorter block (e.g. only some pages read) reads as
 * zeros past its end.
 */
public class Tksa11CalibrationData extends CalibrationData {

    public static final int SIZE = 220;
    private static final int NO_OF_ACCELEROMETER_VALUES = 18;
    private static final int NO_OF_DISTANCES = 11;

    public static final Parcelable.Creator<Tksa11CalibrationData> CREATOR = new Parcelable.Creator<Tksa11CalibrationData>() {
        @Override
        public Tksa11CalibrationData createFromParcel(Parcel source) {
            // Reads the array writeToParcel wrote; the constructor pads or cuts it to SIZE again.
            return new Tksa11CalibrationData(source.createByteArray());
        }

        @Override
        public Tksa11CalibrationData[] newArray(int size) {
            return new Tksa11CalibrationData[size];
        }
    };

    private final byte[] mData;
    private final long[] mTimestamps;
    private final float[] mAccelerometerData;
    private final ProximityData mProximityData;

    public Tksa11CalibrationData(byte[] data) {
        // Pads a shorter block with zeros and cuts a longer one to 220 bytes, so every offset
        // below stays in range.
        mData = Arrays.copyOf(data, SIZE);
        ByteBuffer buffer = ByteBuffer.wrap(mData).order(ByteOrder.LITTLE_ENDIAN);
        // Masked so the uint32 values stay unsigned in a long.
        mTimestamps = new long[] {buffer.getInt(4) & 0xffffffffL, buffer.getInt(8) & 0xffffffffL,
                buffer.getInt(84) & 0xffffffffL};
        mAccelerometerData = floats(buffer, 12, NO_OF_ACCELEROMETER_VALUES);
        mProximityData = new ProximityData(floats(buffer, 88, NO_OF_DISTANCES),
                floats(buffer, 132, NO_OF_DISTANCES), floats(buffer, 176, NO_OF_DISTANCES));
    }

    private static float[] floats(ByteBuffer buffer, int offset, int count) {
        float[] values = new float[count];
        for (int i = 0; i < count; i++) {
            values[i] = buffer.getFloat(offset + 4 * i);
        }
        return values;
    }

    /**
     * The timestamps change whenever the unit is calibrated again; they sit in pages 0 and 4.
     */
    public boolean doesTimestampsMatch(Tksa11CalibrationData other) {
        // Only the three timestamps are compared, not the sensor or accelerometer data.
        return null != other && Arrays.equals(mTimestamps, other.mTimestamps);
    }

    @Override
    public ProximityData getAlignmentData() {
        return mProximityData;
    }

    @Override
    public float[] getAccelerometerData() {
        return mAccelerometerData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the raw block is written; the parsed fields are rebuilt from it when read back.
        dest.writeByteArray(mData);
    }
}
