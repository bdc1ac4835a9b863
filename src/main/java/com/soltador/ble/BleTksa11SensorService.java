package com.soltador.ble;

import android.bluetooth.BluetoothGatt;

import java.util.UUID;

/**
 * The unit's Sensor service: notifications of the two inductive sensors and of the accelerometer,
 * all values little-endian float32.
 */
public final class BleTksa11SensorService {
    public static final UUID UUID = BleGatt.unitUuid(0x0300);

    private BleTksa11SensorService() {
    }

    /**
     * Raw sensor A at [0], raw sensor B at [4], status bits at [8]: bit 0 for A, bit 1 for B, set
     * when the sensor's value is new.
     */
    public static final class InductiveCharacteristic {
        public static final java.util.UUID UUID = BleGatt.unitUuid(0x0301);

        private InductiveCharacteristic() {
        }

        /**
         * A failure is only logged; the connection then times out.
         */
        public static boolean startListening(BluetoothGatt gatt) {
            // Returns false when notifications could not be started.
            return BleGatt.startListeningOrLog(gatt, BleTksa11SensorService.UUID, UUID);
        }

        public static double getA(byte[] value) {
            // NaN when fewer than 4 bytes arrived.
            return BleGatt.getFloat(value, 0);
        }

        public static double getB(byte[] value) {
            // NaN unless the value holds at least 8 bytes.
            return BleGatt.getFloat(value, 4);
        }

        public static boolean getStatusA(byte[] value) {
            // Needs at least nine bytes; a shorter value reads as no new value for either sensor.
            return null != value && value.length > 8 && (value[8] & 0x01) != 0;
        }

        public static boolean getStatusB(byte[] value) {
            return null != value && value.length > 8 && (value[8] & 0x02) != 0;
        }
    }

    /**
     * Acceleration in g along the unit's x, y and z axes, at [0], [4] and [8].
     */
    public static final class AccelerometerCharacteristic {
        public static final java.util.UUID UUID = BleGatt.unitUuid(0x0302);

        private AccelerometerCharacteristic() {
        }

        /**
         * A failure is only logged; the connection then times out.
         */
        public static boolean startListening(BluetoothGatt gatt) {
            return BleGatt.startListeningOrLog(gatt, BleTksa11SensorService.UUID, UUID);
        }

        public static double getX(byte[] value) {
            return BleGatt.getFloat(value, 0);
        }

        public static double getY(byte[] value) {
            return BleGatt.getFloat(value, 4);
        }

        public static double getZ(byte[] value) {
            // NaN unless 12 bytes arrived; a short value gives NaN only for the axes it lacks.
            return BleGatt.getFloat(value, 8);
        }
    }
}
