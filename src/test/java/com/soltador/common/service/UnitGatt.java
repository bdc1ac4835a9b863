/*
 * Plays the unit's side of a Bluetooth connection in Robolectric tests. A test lets the app open a
 * GATT connection to device(), then calls attach. attach takes over that connection's callback,
 * builds the unit's services and announces the connection. From then on every callback passes
 * through this object and is forwarded to the app's own callback. Page writes to the storage
 * service are caught on the way: the page index goes into mPages and the matching 20-byte slice of
 * mBlock is put in the content characteristic before the app hears of the write. notify and floats
 * let a test push sensor values.
 */
package com.soltador.common.service;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.soltador.ble.BleBatteryService;
import com.soltador.ble.BleControlService;
import com.soltador.ble.BleDeviceInformationService;
import com.soltador.ble.BleStorageService;
import com.soltador.ble.BleTksa11SensorService;
import com.soltador.calculation.calibration.Tksa11CalibrationData;
import com.soltador.common.measuringunit.Tksa11;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Test stand-in for the measuring unit (a device, not rebuilt): the unit's GATT table on
 * Robolectric's Bluetooth shadows, answering as the unit would. A page-index write puts that page
 * of the calibration block in the content characteristic; notifications are sent on demand. A
 * silent unit never confirms page writes.
 */
public class UnitGatt extends BluetoothGattCallback {
    public static final String SERIAL = "1235";
    static final String MODEL = "TKSA 11-1";

    /**
     * Page indices in the order the app wrote them, one entry per confirmed write with repeats
     * kept; stays empty while mSilent is set.
     */
    final List<Integer> mPages = new ArrayList<>();
    /**
     * Calibration bytes served 20 per page; page n is bytes 20n to 20n + 19.
     */
    byte[] mBlock;
    /**
     * When set, page writes are dropped: no content update, no entry in mPages and no write
     * callback to the app.
     */
    boolean mSilent;
    /**
     * Read only in attach, so a test must change it before attach for the serial characteristic to
     * carry the new value.
     */
    String mSerial = SERIAL;
    /**
     * Set by attach; every callback override and notify need attach to have run first.
     */
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mAppCallback;
    /**
     * Storage content characteristic, rewritten on each confirmed page write.
     */
    private BluetoothGattCharacteristic mContent;

    public UnitGatt(byte[] block) {
        mBlock = block;
    }

    public static BluetoothDevice device() {
        // Fixed address; the shadow gives the device the unit's name, so code reading the device
        // name sees Tksa11.NAME.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(Tksa11.NAME);
        return device;
    }

    /**
     * Calibration block: timestamps t, t + 1 (page 0) and t + 2 (page 4), distances 0.5 .. 5.5
     * mm read as 0.4 mm per mm by sensor A and 0.45 by sensor B.
     */
    public static byte[] block(int timestamp) {
        // Tksa11CalibrationData.SIZE must reach byte 220 for the last write below. Absolute puts
        // leave the position alone, and array() returns the whole backing array, so untouched
        // bytes stay zero.
        ByteBuffer block = ByteBuffer.allocate(Tksa11CalibrationData.SIZE).order(ByteOrder.LITTLE_ENDIAN);
        // Offsets 0 to 11 lie in page 0 and offset 84 in page 4 (bytes 80 to 99).
        block.putInt(0, 1).putInt(4, timestamp).putInt(8, timestamp + 1).putInt(84, timestamp + 2);
        // Three runs of 11 floats sit back to back: 88 to 131, 132 to 175 and 176 to 219. Example
        // for i = 3: distance 2.0 mm, sensor A 0.8 (2.0 x 0.4), sensor B 0.9 (2.0 x 0.45).
        for (int i = 0; i < 11; i++) {
            block.putFloat(88 + 4 * i, 0.5f * (i + 1));
            block.putFloat(132 + 4 * i, 0.2f * (i + 1));
            block.putFloat(176 + 4 * i, 0.225f * (i + 1));
        }
        return block.array();
    }

    /**
     * Answers the connection the unit opened last on this device.
     */
    public void attach(BluetoothDevice device) {
        // Takes the newest of the device's GATT objects, so the app must call connectGatt before
        // attach; older connections on the device are left alone.
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        mGatt = gatts.get(gatts.size() - 1);
        ShadowBluetoothGatt shadow = shadowOf(mGatt);
        // The app's callback is kept before this object replaces it, so each override below can
        // pass events on.
        mAppCallback = shadow.getGattCallback();
        shadow.setGattCallback(this);

        // The whole table is built before the connection is announced, so a discovery the app
        // starts on connecting finds every service.
        BluetoothGattService battery = service(shadow, BleBatteryService.UUID);
        // Model and serial are the strings' bytes in the platform default charset.
        add(shadow, battery, BleBatteryService.BatteryLevelCharacteristic.UUID, new byte[] {80});
        BluetoothGattService info = service(shadow, BleDeviceInformationService.UUID);
        add(shadow, info, BleDeviceInformationService.ModelNumberCharacteristic.UUID, MODEL.getBytes());
        add(shadow, info, BleDeviceInformationService.SerialNumberCharacteristic.UUID, mSerial.getBytes());
        BluetoothGattService control = service(shadow, BleControlService.UUID);
        // A null value makes these write-only. The content and sensor characteristics start empty
        // and get values from page writes or notify.
        add(shadow, control, BleControlService.ExternalPowerCharacteristic.UUID, null);
        add(shadow, control, BleControlService.ChargingStatusCharacteristic.UUID, new byte[] {0});
        BluetoothGattService storage = service(shadow, BleStorageService.UUID);
        add(shadow, storage, BleStorageService.KeyCharacteristic.UUID, null);
        add(shadow, storage, BleStorageService.PageCharacteristic.UUID, null);
        mContent = add(shadow, storage, BleStorageService.ContentCharacteristic.UUID, new byte[0]);
        BluetoothGattService sensor = service(shadow, BleTksa11SensorService.UUID);
        add(shadow, sensor, BleTksa11SensorService.InductiveCharacteristic.UUID, new byte[0]);
        add(shadow, sensor, BleTksa11SensorService.AccelerometerCharacteristic.UUID, new byte[0]);

        // Reports the connection to the callback now set, this object, which forwards it to the
        // app.
        shadow.notifyConnection(device.getAddress());
    }

    /**
     * Each new primary service is registered with the shadow so the app's discovery returns it.
     */
    private static BluetoothGattService service(ShadowBluetoothGatt shadow, UUID uuid) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        shadow.addDiscoverableService(service);
        return service;
    }

    /**
     * A null value makes a written characteristic, any other a read one that also notifies.
     */
    private static BluetoothGattCharacteristic add(ShadowBluetoothGatt shadow, BluetoothGattService service,
                                                   UUID uuid, byte[] value) {
        // Example: null gives PROPERTY_WRITE alone, and new byte[] {0} gives READ | NOTIFY.
        // Permissions are read and write either way.
        int properties = null == value ? BluetoothGattCharacteristic.PROPERTY_WRITE
                : BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        // Each characteristic gets the standard client characteristic configuration descriptor,
        // which an app writes to switch notifications on. allowCharacteristicNotification below
        // lets the shadow accept that switch.
        characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        characteristic.setValue(value);
        service.addCharacteristic(characteristic);
        shadow.allowCharacteristicNotification(characteristic);
        return characteristic;
    }

    /**
     * Sets the value on the live characteristic and forwards it to the app as a notification
     * would. The service and characteristic must exist in the table built by attach.
     */
    void notify(UUID service, UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = mGatt.getService(service).getCharacteristic(uuid);
        characteristic.setValue(value);
        onCharacteristicChanged(mGatt, characteristic);
    }

    /**
     * Little-endian floats, then a status byte with both sensors' new-value bits set.
     */
    static byte[] floats(float... values) {
        // Four bytes per float plus one status byte; floats(1f, 2f) gives 9 bytes, the last being
        // 3 (bits 0 and 1).
        ByteBuffer buffer = ByteBuffer.allocate(4 * values.length + 1).order(ByteOrder.LITTLE_ENDIAN);
        for (float value : values) {
            buffer.putFloat(value);
        }
        return buffer.put((byte) 3).array();
    }

    /**
     * The content characteristic is loaded before the app's write callback runs, so a read the app
     * starts from that callback returns the new page. Writes to other characteristics pass
     * straight through.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (BleStorageService.PageCharacteristic.UUID.equals(characteristic.getUuid())) {
            // Returning here also withholds the app's write callback, so the app never hears back
            // about the write.
            if (mSilent) {
                return;
            }
            // The first written byte is the page index, read as a signed byte.
            int page = characteristic.getValue()[0];
            mPages.add(page);
            // Example: page 4 gives bytes 80 to 99 of mBlock, which hold the t + 2 timestamp at
            // offset 84.
            mContent.setValue(Arrays.copyOfRange(mBlock, 20 * page, 20 * page + 20));
        }
        mAppCallback.onCharacteristicWrite(gatt, characteristic, status);
    }

    /**
     * This and the callbacks below pass events to the app's callback unchanged; they work only
     * after attach has stored it.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        mAppCallback.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        mAppCallback.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        mAppCallback.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        mAppCallback.onCharacteristicChanged(gatt, characteristic);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        mAppCallback.onDescriptorWrite(gatt, descriptor, status);
    }
}
