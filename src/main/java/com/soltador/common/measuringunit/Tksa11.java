/*
 * A BLE measuring unit whose base is set up for 11 pages of 20 bytes and which drives the GATT
 * setup after the pages are read. It writes the storage key, and once the inductive notification
 * descriptor is written it starts the accelerometer. After the accelerometer descriptor it either
 * enables the sensors, when on external power, or settles in CONNECTED. It then decodes
 * accelerometer and inductive notifications and passes them to a snapshot of the listeners.
 * Holding calibration data cuts page reading down to a single page, and Parcel writing appends the
 * calibration data after the base fields.
 */
package com.soltador.common.measuringunit;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.soltador.ble.BleException;
import com.soltador.ble.BleStorageService;
import com.soltador.ble.BleTksa11SensorService;
import com.soltador.calculation.calibration.Tksa11CalibrationData;
import com.soltador.common.service.DeviceType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Tksa11 extends BleMeasuringUnit implements Parcelable {
    public static final String NAME = "TKSA 11";

    /**
     * Together with BYTES_PER_PAGE this is passed to the base constructor: 11 × 20 = 220 bytes
     * across all pages.
     */
    private static final int NO_OF_PAGES = 11;
    private static final int BYTES_PER_PAGE = 20;
    /**
     * Written to the storage key characteristic by writeStorageKey before the pages are read.
     */
    public static final byte[] TKSA11_READ_KEY = new byte[]
            {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    public static final Parcelable.Creator<Tksa11> CREATOR = new Parcelable.Creator<Tksa11>() {
        @Override
        public Tksa11 createFromParcel(Parcel source) {
            return new Tksa11(source);
        }

        @Override
        public Tksa11[] newArray(int size) {
            return new Tksa11[size];
        }
    };

    /**
     * Null until setCalibrationData is called; whether it is null decides how many pages
     * hasReadAllPages and getNextPageIndex read.
     */
    private Tksa11CalibrationData mCalibrationData;

    /**
     * The device name is not checked here; MeasuringUnitFactory checks it before calling this
     * constructor.
     */
    public Tksa11(BluetoothDevice device) {
        super(device, NAME, NO_OF_PAGES, BYTES_PER_PAGE);
    }

    public Tksa11(Parcel src) {
        super(src);

        // Read after the base fields, matching the order in writeToParcel.
        mCalibrationData = src.readParcelable(Tksa11CalibrationData.class.getClassLoader());
    }

    @Override
    public boolean hasCalibrationData() {
        return mCalibrationData != null;
    }

    @Override
    public Tksa11CalibrationData getCalibrationData() {
        return mCalibrationData;
    }

    @Override
    protected void handleOnDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.handleOnDescriptorWrite(gatt, descriptor, status);
        // The base handler runs first; a missing descriptor or characteristic then puts the unit
        // in ERROR and stops the setup chain.
        if(descriptor == null || descriptor.getCharacteristic() == null){
            setState(State.ERROR);
            return;
        }
        UUID uuid = descriptor.getCharacteristic().getUuid();
        // The inductive descriptor finishing is what starts accelerometer listening, so
        // startListeningForSensor's write leads here.
        if (BleTksa11SensorService.InductiveCharacteristic.UUID.equals(uuid)) {
            Log.d(NAME, "Listening for inductive values");
            startListeningForAccelerometer(gatt);
        } else if (BleTksa11SensorService.AccelerometerCharacteristic.UUID.equals(uuid)) {
            Log.d(NAME, "Listening for accelerometer");
            // On external power the sensors are enabled next; otherwise setup ends in CONNECTED
            // without enabling them.
            if (getExternalPower()) {
                enableSensors(gatt, true);
            } else {
                setState(State.CONNECTED);
            }
        }
    }

    @Override
    protected void handleOnCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.handleOnCharacteristicChanged(gatt, characteristic);
        if (characteristic == null) {
            Log.w(getName(), "Got null characteristic");
            return;
        }
        UUID uuid = characteristic.getUuid();
        byte[] value = characteristic.getValue();
        if (BleTksa11SensorService.AccelerometerCharacteristic.UUID.equals(uuid)) {
            double x = BleTksa11SensorService.AccelerometerCharacteristic.getX(value);
            double y = BleTksa11SensorService.AccelerometerCharacteristic.getY(value);
            double z = BleTksa11SensorService.AccelerometerCharacteristic.getZ(value);
            List<MeasuringUnitListener> listeners;
            // The listeners are copied under the lock so callbacks run without holding it, and
            // listeners added or removed during dispatch don't disturb the loop.
            synchronized (mListeners) {
                listeners = new ArrayList<>(mListeners);
            }
            for (MeasuringUnitListener listener : listeners) {
                listener.onAccelerometerUpdate(this, x, y, z);
            }
        } else if (BleTksa11SensorService.InductiveCharacteristic.UUID.equals(uuid)) {
            // Each notification carries two channels, A and B, each with a value and a status
            // flag, and all four go to every listener.
            double aValue = BleTksa11SensorService.InductiveCharacteristic.getA(value);
            boolean aStatus = BleTksa11SensorService.InductiveCharacteristic.getStatusA(value);
            double bValue = BleTksa11SensorService.InductiveCharacteristic.getB(value);
            boolean bStatus = BleTksa11SensorService.InductiveCharacteristic.getStatusB(value);
            List<MeasuringUnitListener> listeners;
            synchronized (mListeners) {
                listeners = new ArrayList<>(mListeners);
            }
            for (MeasuringUnitListener listener : listeners) {
                listener.onInductionUpdate(this, aValue, aStatus, bValue, bStatus);
            }
        }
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
    public DeviceType getDeviceType(){
        return DeviceType.MOVABLE;
    }

    @Override
    protected boolean hasReadAllPages(int pageIndex) {
        // Without calibration data the read ends at page 10 (NO_OF_PAGES − 1), so pages 0 to 10
        // are read; with calibration data it ends as soon as page 4 is reached.
        return mCalibrationData == null ?
                ((NO_OF_PAGES - 1) <= pageIndex) :
                (4 == pageIndex);
    }

    @Override
    protected int getNextPageIndex(int pageIndex) {
        // Without calibration data 3 leads to 4, then 5, and so on; with it every call returns 4,
        // so reading goes straight to page 4.
        return mCalibrationData == null ? pageIndex + 1 : 4;
    }

    @Override
    protected void writeStorageKey(BluetoothGatt gatt) {
        // The state is set before the write, so a failed write followed by retry starts from this
        // step.
        setState(State.WRITE_STORAGE_KEY);
        try {
            BleStorageService.KeyCharacteristic.write(gatt, TKSA11_READ_KEY);
        } catch (BleException e) {
            e.printStackTrace();
            // A BleException is printed and the step handed to retry rather than passed on.
            retry(gatt);
        }
    }

    @Override
    public void setCalibrationData(byte[] data) {
        // Replaces any existing data without checking it; verifyCalibrationData is the separate
        // check.
        mCalibrationData = new Tksa11CalibrationData(data);
    }

    @Override
    public void clearCalibrationData() {
        mCalibrationData = null;
    }

    @Override
    protected void startListeningForAccelerometer(BluetoothGatt gatt) {
        setState(State.START_LISTENING_FOR_ACCELEROMETER);
        BleTksa11SensorService.AccelerometerCharacteristic.startListening(gatt);
    }

    @Override
    protected void startListeningForSensor(BluetoothGatt gatt) {
        setState(State.START_LISTENING_FOR_SENSOR);
        BleTksa11SensorService.InductiveCharacteristic.startListening(gatt);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mCalibrationData, flags);
    }

    @Override
    protected boolean verifyCalibrationData(byte[] data) {
        // False when nothing is stored or data is null; otherwise only the timestamps are
        // compared, so other differing content still passes.
        if (mCalibrationData == null || data == null) {
            return false;
        }
        return mCalibrationData.doesTimestampsMatch(new Tksa11CalibrationData(data));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Tksa11 tksa11 = (Tksa11) o;

        // Requires both units to have a Bluetooth device, since equals is called on this unit's
        // device directly.
        if (!getBluetoothDevice().equals(tksa11.getBluetoothDevice())) return false;
        if (hasName() ? !getName().equals(tksa11.getName()) : tksa11.getName() != null) return false;
        if (hasModelNo() ? !getModelNo().equals(tksa11.getModelNo()) : tksa11.getModelNo() != null)
            return false;
        return hasSerialNo() ? getSerialNo().equals(tksa11.getSerialNo()) : tksa11.getSerialNo() == null;

    }

    @Override
    public int hashCode() {
        // Name, model number and serial number are combined with the factor 31, with absent (null
        // or empty) ones counted as 0, and the device address's hash is then added on.
        int result = hasName() ? getName().hashCode() : 0;
        result = 31 * result + (hasModelNo() ? getModelNo().hashCode() : 0);
        result = 31 * result + (hasSerialNo() ? getSerialNo().hashCode() : 0);
        result = result + getBluetoothDevice().getAddress().hashCode();
        return result;
    }
}
