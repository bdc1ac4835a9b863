/*
 * An abstract base for a measuring unit that holds its identity strings, device type, battery
 * level and charging state. The has* checks treat null and empty strings as absent. writeToParcel
 * emits the fields in a fixed order that the Parcel constructor reads back, and CREATOR peeks at
 * the leading name to pick the concrete subclass. Stationary or movable is worked out from the
 * parity of the digits in the serial number. Subclasses supply calibration storage through the
 * abstract methods at the end.
 */
package com.soltador.common.measuringunit;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.soltador.calculation.calibration.CalibrationData;
import com.soltador.common.service.DeviceType;
import com.soltador.utilities.Log;

import java.util.Set;

public abstract class MeasuringUnit implements Parcelable {
    private static final String TAG = MeasuringUnit.class.getSimpleName();

    public static final Creator<MeasuringUnit> CREATOR = new Creator<MeasuringUnit>() {
        @Override
        public MeasuringUnit createFromParcel(Parcel source) {
            // Peeks at the name to pick the subclass, then rewinds to the unit's start so that
            // constructor reads the name again. Unknown names are logged and give null.
            int start = source.dataPosition();
            String name = source.readString();
            source.setDataPosition(start);
            if (Tksa11.NAME.equals(name)) {
                return new Tksa11(source);
            } else if (Tksa11.NAME.equals(name)) {
                return new Demo(source);
            } else {
                Log.w(TAG, "Unknown class type " + name);
            }
            return null;
        }

        @Override
        public MeasuringUnit[] newArray(int size) {
            return new MeasuringUnit[size];
        }
    };

    /**
     * A sentinel for "no reading"; it is the starting value, and hasBatteryLevel compares against
     * it.
     */
    public static final int BATTERY_NO_MEASUREMENT = -1;

    /**
     * Written to a Parcel by ordinal, so reordering or inserting constants changes how existing
     * parcels decode.
     */
    private enum ChargingStatus {
        NO_MEASUREMENT,
        DISCHARING,
        CHARGING
    }

    /**
     * Defaults to STATIONARY; subclasses change it through setDeviceType or by overriding
     * getDeviceType.
     */
    private DeviceType mDeviceType = DeviceType.STATIONARY;
    private String mName;
    private String mModelNo;
    private String mSerialNo;
    private String mHardwareRevision;
    private String mFirmwareRevision;
    private String mSubHardwareRevision;
    private String mSubFirmwareRevision;
    /**
     * Final, so only a constructor sets it; a subclass that needs to attach a device later has to
     * keep its own field.
     */
    private final BluetoothDevice mBluetoothDevice;
    private int mBatteryLevel = BATTERY_NO_MEASUREMENT;
    private ChargingStatus mChargingStatus = ChargingStatus.NO_MEASUREMENT;

    public MeasuringUnit(String name, BluetoothDevice bluetoothDevice) {
        mName = name;
        mBluetoothDevice = bluetoothDevice;
    }

    public MeasuringUnit(Parcel src) {
        // The name must be the first value read, because CREATOR peeks at that leading string and
        // rewinds before calling a constructor.
        mName = src.readString();
        mModelNo = src.readString();
        mSerialNo = src.readString();
        mHardwareRevision = src.readString();
        mFirmwareRevision = src.readString();
        mSubHardwareRevision = src.readString();
        mSubFirmwareRevision = src.readString();
        mBluetoothDevice = src.readParcelable(BluetoothDevice.class.getClassLoader());
        mBatteryLevel = src.readInt();

        // values()[n] throws ArrayIndexOutOfBoundsException if the stored int is outside the
        // enum's range.
        mChargingStatus = ChargingStatus.values()[src.readInt()];
        mDeviceType = DeviceType.values()[src.readInt()];
    }

    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor's reads field for field; subclasses
        // append their own data after this call.
        dest.writeString(mName);
        dest.writeString(mModelNo);
        dest.writeString(mSerialNo);
        dest.writeString(mHardwareRevision);
        dest.writeString(mFirmwareRevision);
        dest.writeString(mSubHardwareRevision);
        dest.writeString(mSubFirmwareRevision);
        dest.writeParcelable(mBluetoothDevice, flags);
        dest.writeInt(mBatteryLevel);

        dest.writeInt(mChargingStatus.ordinal());
        dest.writeInt(mDeviceType.ordinal());
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }
    protected void setDeviceType(DeviceType type){
        mDeviceType = type;
    }
    public DeviceType getDeviceType() {
        return mDeviceType;
    }
    /**
     * Name
     */

    public boolean hasName() {
        // TextUtils.isEmpty is true for both null and "", so either one counts as no name; the
        // other has* string checks work the same way.
        return !TextUtils.isEmpty(mName);
    }

    public String getName() {
        return mName;
    }

    public String getLogName() {
        // With name "TKSA 11" and serial "1234" this gives "TKSA 11 1234"; with a null or empty
        // serial it gives the name alone.
        if (TextUtils.isEmpty(mSerialNo)) {
            return mName;
        } else {
            return mName + " " + mSerialNo;
        }
    }

    /**
     * Model number
     */

    public boolean hasModelNo() {
        return !TextUtils.isEmpty(mModelNo);
    }

    public String getModelNo() {
        return mModelNo;
    }

    public void setModelNo(String modelNo) {
        mModelNo = modelNo;
    }

    /**
     * Serial number
     */

    public boolean hasSerialNo() {
        return !TextUtils.isEmpty(mSerialNo);
    }

    public String getSerialNo() {
        return mSerialNo;
    }

    public void setSerialNo(String serialNo) {
        mSerialNo = serialNo;
    }

    /**
     * Hardware revision
     */

    public boolean hasHardwareRevision() {
        return !TextUtils.isEmpty(mHardwareRevision);
    }

    public String getHardwareRevision() {
        return mHardwareRevision;
    }

    public void setHardwareRevision(String hardwareRevision) {
        mHardwareRevision = hardwareRevision;
    }

    /**
     * Firmware revision
     */

    public boolean hasFirmwareRevision() {
        return !TextUtils.isEmpty(mFirmwareRevision);
    }

    public String getFirmwareRevision() {
        return mFirmwareRevision;
    }

    public void setFirmwareRevision(String firmwareRevision) {
        mFirmwareRevision = firmwareRevision;
    }

    /**
     * Sub Hardware revision
     */

    public boolean hasSubHardwareRevision() {
        return !TextUtils.isEmpty(mSubHardwareRevision);
    }

    public String getSubHardwareRevision() {
        return mSubHardwareRevision;
    }

    public void setSubHardwareRevision(String subHardwareRevision) {
        mSubHardwareRevision = subHardwareRevision;
    }

    /**
     * Sub Firmware revision
     */

    public boolean hasSubFirmwareRevision() {
        return !TextUtils.isEmpty(mSubFirmwareRevision);
    }

    public String getSubFirmwareRevision() {
        return mSubFirmwareRevision;
    }

    public void setSubFirmwareRevision(String subFirmwareRevision) {
        mSubFirmwareRevision = subFirmwareRevision;
    }

    /**
     * Battery level
     */

    public boolean hasBatteryLevel() {
        return mBatteryLevel != BATTERY_NO_MEASUREMENT;
    }

    /**
     * Any value other than -1 makes hasBatteryLevel true; only subclasses can set it.
     */
    protected void setBatteryLevel(int batteryLevel) {
        mBatteryLevel = batteryLevel;
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    /**
     * Is charging
     */

    public boolean hasIsChargingStatus() {
        return mChargingStatus != ChargingStatus.NO_MEASUREMENT;
    }

    /**
     * The only states it can set are CHARGING and DISCHARING, so once called, hasIsChargingStatus
     * stays true.
     */
    protected void setIsCharging(boolean isCharging) {
        Log.d(TAG, "setIsCharging(" + isCharging + ")");
        if (isCharging) {
            mChargingStatus = ChargingStatus.CHARGING;
        } else {
            mChargingStatus = ChargingStatus.DISCHARING;
        }
    }

    public boolean isCharging() {
        // False both when discharging and when there is no measurement; use hasIsChargingStatus to
        // tell the two apart.
        return mChargingStatus == ChargingStatus.CHARGING;
    }

    /**
     * The serial number is compared, not the Bluetooth address. Gives the first match
     * in set iteration order, or null for an empty set, a null serialNo or no match.
     */
    public static MeasuringUnit getDeviceFromSet(Set<MeasuringUnit> devices, String serialNo) {
        // devices must not be null, since size() is called on it.
        if (devices.size() == 0 || serialNo == null) {
            return null;
        }
        for (MeasuringUnit device : devices) {
            if (serialNo.equals(device.getSerialNo())) {
                return device;
            }
        }
        return null;
    }

    /**
     * The non-digits are stripped before parsing, so "AB-1234" becomes "1234", which is even and
     * gives true, while "AB-1235" gives false.
     */
    protected boolean isEven(String serialNo){
        if (serialNo == null){
            return false;
        }
        serialNo = serialNo.replaceAll("[^0-9]", "");
        int serialNumber = 0;
        // Parsing fails, logs a warning and gives false when no digits remain (an empty string) or
        // when there are more digits than an int can hold.
        try {
            serialNumber = Integer.parseInt(serialNo);
        } catch (NumberFormatException e) {
            android.util.Log.w(getLogName(), "Unable to parse " + serialNo);
            return false;
        }
        return serialNumber % 2 == 0;
    }
    /**
     * Uses the serial parity only, not mDeviceType; a null or unparsable serial makes isStationary
     * false and isMovable true.
     */
    public boolean isStationary(){
        return isEven(mSerialNo);
    }
    public boolean isMovable(){
        return !isEven(mSerialNo);
    }
    /**
     * Subclasses decide how calibration data is stored and checked; verifyCalibrationData is
     * protected, so only the unit and its subclasses call it.
     */
    public abstract boolean hasCalibrationData();

    public abstract void setCalibrationData(byte[] data);

    public abstract void clearCalibrationData();

    public abstract CalibrationData getCalibrationData();

    protected abstract boolean verifyCalibrationData(byte[] data);
}
