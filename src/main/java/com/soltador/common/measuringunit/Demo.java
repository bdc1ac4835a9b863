/*
 * A measuring unit that its base constructor creates without a Bluetooth device, preset to
 * movable, "N/A" revisions, not charging and half battery. It keeps its own optional
 * BluetoothDevice and calibration data, and getBluetoothDevice returns that field rather than the
 * base one. Writing to a Parcel appends the device and then the calibration data after the base
 * fields, and the Parcel constructor reads them back in that same order. It accepts calibration
 * data without checking it, because verifyCalibrationData always reports false.
 */
package com.soltador.common.measuringunit;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.soltador.calculation.calibration.Tksa11CalibrationData;
import com.soltador.common.service.DeviceType;

import java.util.Objects;

public class Demo extends MeasuringUnit {
    public static final String NAME = "TKSA 11";

    /**
     * Used for both revisions, so hasHardwareRevision and hasFirmwareRevision report true for this
     * unit.
     */
    private static final String NOT_APPLICABLE = "N/A";

    public static final Creator<Demo> CREATOR = new Creator<Demo>() {
        @Override
        public Demo createFromParcel(Parcel source) {
            return new Demo(source);
        }

        @Override
        public Demo[] newArray(int size) {
            return new Demo[size];
        }
    };

    private Tksa11CalibrationData mCalibrationData;

    /**
     * Separate from the base class's final device, which this class's constructor sets to null;
     * setBluetoothDevice can therefore attach a device after construction.
     */
    private BluetoothDevice mDevice;

    public Demo() {
        super(NAME, null);

        setDeviceType(DeviceType.MOVABLE);

        setHardwareRevision(NOT_APPLICABLE);
        setFirmwareRevision(NOT_APPLICABLE);

        setIsCharging(false);
        // 50 differs from BATTERY_NO_MEASUREMENT, so hasBatteryLevel is true, and
        // setIsCharging(false) makes hasIsChargingStatus true with isCharging false.
        setBatteryLevel(50);
    }

    public Demo(Parcel src) {
        // The base fields come first, then the device, then the calibration data, the order
        // writeToParcel uses; changing one side alone misreads the rest of the parcel.
        super(src);

        mDevice = src.readParcelable(BluetoothDevice.class.getClassLoader());
        mCalibrationData = src.readParcelable(Tksa11CalibrationData.class.getClassLoader());
    }

    public boolean hasBluetoothDevice() {
        return mDevice != null;
    }

    @Override
    public BluetoothDevice getBluetoothDevice() {
        return mDevice;
    }

    public void setBluetoothDevice(BluetoothDevice device) {
        mDevice = device;
    }

    @Override
    public boolean hasCalibrationData() {
        return mCalibrationData != null;
    }

    @Override
    public void setCalibrationData(byte[] data) {
        // Replaces any data held before, without a call to verifyCalibrationData.
        mCalibrationData = new Tksa11CalibrationData(data);
    }

    @Override
    public void clearCalibrationData() {
        mCalibrationData = null;
    }

    @Override
    public Tksa11CalibrationData getCalibrationData() {
        return mCalibrationData;
    }

    @Override
    protected boolean verifyCalibrationData(byte[] data) {
        // Always false, whatever the input.
        return false;
    }

    @Override
    public String toString() {
        StringBuilder returnValue = new StringBuilder(32);

        returnValue.append(Tksa11.class.getSimpleName());
        returnValue.append("(");

        if (hasName()) {
            returnValue.append(getName());
        }
        returnValue.append(", ");

        if (hasModelNo()) {
            returnValue.append(getModelNo());
        }
        returnValue.append(", ");

        if (hasSerialNo()) {
            returnValue.append(getSerialNo());
        }

        returnValue.append(")");

        return returnValue.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mDevice, flags);
        dest.writeParcelable(mCalibrationData, flags);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Demo demo = (Demo) o;

        // Equality covers the device, name, model number and serial number only; calibration,
        // battery, charging state and revisions are ignored.
        if (mDevice != null ? !mDevice.equals(demo.mDevice) : demo.mDevice != null) return false;
        if (hasName() ? !getName().equals(demo.getName()) : demo.getName() != null) return false;
        if (hasModelNo() ? !getModelNo().equals(demo.getModelNo()) : demo.getModelNo() != null)
            return false;
        return hasSerialNo() ? getSerialNo().equals(demo.getSerialNo()) : demo.getSerialNo() == null;

    }

    /**
     * From the same fields as equals, so equal units hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(mDevice, getName(), getModelNo(), getSerialNo());
    }
}
