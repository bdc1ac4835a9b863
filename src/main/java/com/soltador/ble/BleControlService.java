package com.soltador.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.soltador.utilities.Log;

import java.util.UUID;

/**
 * The unit's Control service: external power for the sensors, charging status and the sensor
 * subsystem's versions.
 */
public final class BleControlService {
    private static final String TAG = BleControlService.class.getSimpleName();

    /**
     * Service 0x0100 on the unit's base; its characteristics below are 0x0101 to 0x0104.
     */
    public static final UUID UUID = BleGatt.unitUuid(0x0100);

    private BleControlService() {
    }

    /**
     * External power (one byte, 1 = sensors powered, 0 = off); written by the app.
     */
    public static final class ExternalPowerCharacteristic {
        public static final java.util.UUID UUID = BleGatt.unitUuid(0x0101);

        private ExternalPowerCharacteristic() {
        }

        /**
         * A write that cannot be started is only logged; the caller's timer then reports it.
         */
        public static boolean write(BluetoothGatt gatt, boolean on) {
            try {
                // One byte, 1 or 0. BleGatt.write leaves it in the characteristic, so read() can
                // parse the confirmed value.
                BleGatt.write(gatt, BleControlService.UUID, UUID, new byte[] {(byte) (on ? 1 : 0)});
                return true;
            } catch (BleException e) {
                Log.w(TAG, "Unable to control external power", e);
                // False means the write was never started, so no confirmation for it will arrive.
                return false;
            }
        }

        /**
         * The power state held in the characteristic, e.g. after its write was confirmed.
         */
        public static boolean read(BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            // Any nonzero first byte counts as on; an empty or missing value counts as off.
            return null != value && value.length > 0 && value[0] != 0;
        }
    }

    /**
     * Charging status (one byte, bit 0 set while charging); read and notified.
     */
    public static final class ChargingStatusCharacteristic {
        public static final java.util.UUID UUID = BleGatt.unitUuid(0x0102);

        private ChargingStatusCharacteristic() {
        }

        public static void read(BluetoothGatt gatt) throws BleException {
            BleGatt.read(gatt, BleControlService.UUID, UUID);
        }

        /**
         * Charging notifications are optional, so a failure is only logged.
         */
        public static void startListening(BluetoothGatt gatt) {
            BleGatt.startListeningOrLog(gatt, BleControlService.UUID, UUID);
        }

        public static boolean isCharging(byte[] value) {
            // Only bit 0 is tested and the other bits are ignored; an empty or missing value reads
            // as not charging.
            return null != value && value.length > 0 && (value[0] & 0x01) != 0;
        }

        public static boolean isCharging(BluetoothGattCharacteristic characteristic) {
            return isCharging(characteristic.getValue());
        }
    }

    /**
     * Hardware version of the sensor subsystem, a UTF-8 string.
     */
    public static final class SubsystemHwVersionCharacteristic {
        public static final java.util.UUID UUID = BleGatt.unitUuid(0x0103);

        private SubsystemHwVersionCharacteristic() {
        }

        public static void read(BluetoothGatt gatt) throws BleException {
            BleGatt.read(gatt, BleControlService.UUID, UUID);
        }

        public static String getSubsystemHwRevision(BluetoothGattCharacteristic characteristic) {
            // The whole value, decoded from offset 0.
            return BleGatt.getString(characteristic);
        }
    }

    /**
     * Software version of the sensor subsystem, a UTF-8 string.
     */
    public static final class SubsystemSwVersionCharacteristic {
        public static final java.util.UUID UUID = BleGatt.unitUuid(0x0104);

        private SubsystemSwVersionCharacteristic() {
        }

        public static void read(BluetoothGatt gatt) throws BleException {
            BleGatt.read(gatt, BleControlService.UUID, UUID);
        }

        public static String getSubsystemSwRevision(BluetoothGattCharacteristic characteristic) {
            return BleGatt.getString(characteristic);
        }
    }
}
