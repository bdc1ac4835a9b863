package com.soltador.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.soltador.utilities.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * The GATT operations the service helpers share: find a characteristic, read it, write it and
 * turn its notifications on. Each one throws BleException when the operation cannot be started;
 * its result arrives later in the gatt callback.
 */
final class BleGatt {
    private static final String TAG = BleGatt.class.getSimpleName();

    /**
     * Standard Client Characteristic Configuration descriptor.
     */
    static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BleGatt() {
    }

    /**
     * 16-bit Bluetooth SIG number to its full UUID, e.g. 0x180F to 0000180f-0000-1000-8000-00805f9b34fb.
     */
    static UUID sigUuid(int shortUuid) {
        // %08x fills the whole first group, e.g. 0x2A19 gives 00002a19.
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    /**
     * The unit's own services and characteristics share one 128-bit base, e.g. 0x0201 gives
     * 5e7a0201-6c1d-4b0e-9f3a-2d8c41b7e615.
     */
    static UUID unitUuid(int shortUuid) {
        // Takes 0..0xFFFF, which fills the four free hex digits after 5e7a.
        return UUID.fromString(String.format("5e7a%04x-6c1d-4b0e-9f3a-2d8c41b7e615", shortUuid));
    }

    static BluetoothGattCharacteristic get(BluetoothGatt gatt, UUID service, UUID characteristic)
            throws BleException {
        BluetoothGattService gattService = gatt.getService(service);
        if (null == gattService) {
            throw new BleException("No service " + service);
        }
        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(characteristic);
        if (null == gattCharacteristic) {
            throw new BleException("No characteristic " + characteristic);
        }
        return gattCharacteristic;
    }

    static void read(BluetoothGatt gatt, UUID service, UUID characteristic) throws BleException {
        // False from the stack means the request was not queued, e.g. while another GATT operation
        // is still pending.
        if (!gatt.readCharacteristic(get(gatt, service, characteristic))) {
            throw new BleException("Unable to read " + characteristic);
        }
    }

    static void write(BluetoothGatt gatt, UUID service, UUID characteristic, byte[] value) throws BleException {
        BluetoothGattCharacteristic gattCharacteristic = get(gatt, service, characteristic);
        // The value stays in the characteristic, so the write confirmation can be parsed.
        gattCharacteristic.setValue(value);
        if (!gatt.writeCharacteristic(gattCharacteristic)) {
            throw new BleException("Unable to write " + characteristic);
        }
    }

    /**
     * Enables notifications locally and on the unit (CCC descriptor); the descriptor write is
     * confirmed through onDescriptorWrite.
     */
    static void startListening(BluetoothGatt gatt, UUID service, UUID characteristic) throws BleException {
        BluetoothGattCharacteristic gattCharacteristic = get(gatt, service, characteristic);
        BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (null == descriptor) {
            throw new BleException("No notification descriptor on " + characteristic);
        }
        // Local registration comes first; without it the notifications the unit sends are not
        // passed to the callback.
        if (!gatt.setCharacteristicNotification(gattCharacteristic, true)) {
            throw new BleException("Unable to enable notifications on " + characteristic);
        }
        // Writing the CCC descriptor is what makes the unit start sending; this write's result
        // arrives in onDescriptorWrite.
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!gatt.writeDescriptor(descriptor)) {
            throw new BleException("Unable to write notification descriptor of " + characteristic);
        }
    }

    /**
     * For the callers that only log a failure.
     */
    static boolean startListeningOrLog(BluetoothGatt gatt, UUID service, UUID characteristic) {
        try {
            startListening(gatt, service, characteristic);
            return true;
        } catch (BleException e) {
            Log.w(TAG, "Unable to listen", e);
            return false;
        }
    }

    static String getString(BluetoothGattCharacteristic characteristic) {
        // Decoded as UTF-8 from offset 0.
        return characteristic.getStringValue(0);
    }

    /**
     * Little-endian float32 at offset, or NaN when the value is too short.
     */
    static double getFloat(byte[] value, int offset) {
        // The bytes offset..offset+3 must all be present; a null value also gives NaN.
        if (null == value || value.length < offset + 4) {
            return Double.NaN;
        }
        return ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getFloat(offset);
    }
}
