/*
 * Wraps the four string characteristics of the standard Device Information service. Each nested
 * holder pairs a read(gatt), which only starts a GATT read and throws BleException when the
 * service, the characteristic or the request fails, with a getter that decodes the
 * characteristic's value from offset 0 through BleGatt.getString. Callers must call read, wait for
 * the result in the gatt callback, then call the getter.
 */
package com.soltador.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * Standard Device Information service (0x180A); every characteristic here is a read-only UTF-8
 * string.
 */
public final class BleDeviceInformationService {
    /**
     * Built by BleGatt.sigUuid from the 16-bit number, like each characteristic UUID below.
     */
    public static final UUID UUID = BleGatt.sigUuid(0x180A);

    private BleDeviceInformationService() {
    }

    public static final class ModelNumberCharacteristic {
        public static final java.util.UUID UUID = BleGatt.sigUuid(0x2A24);

        private ModelNumberCharacteristic() {
        }

        public static void read(BluetoothGatt gatt) throws BleException {
            // Inside the nested class, UUID means the characteristic's own field, so the service
            // UUID has to be qualified with the outer class name.
            BleGatt.read(gatt, BleDeviceInformationService.UUID, UUID);
        }

        /**
         * Gives the value held at call time, so it only reflects the unit after the read has
         * completed.
         */
        public static String getModelNo(BluetoothGattCharacteristic characteristic) {
            return BleGatt.getString(characteristic);
        }
    }

    public static final class SerialNumberCharacteristic {
        public static final java.util.UUID UUID = BleGatt.sigUuid(0x2A25);

        private SerialNumberCharacteristic() {
        }

        public static void read(BluetoothGatt gatt) throws BleException {
            BleGatt.read(gatt, BleDeviceInformationService.UUID, UUID);
        }

        public static String getSerialNo(BluetoothGattCharacteristic characteristic) {
            return BleGatt.getString(characteristic);
        }
    }

    public static final class FirmwareRevisionCharacteristic {
        public static final java.util.UUID UUID = BleGatt.sigUuid(0x2A26);

        private FirmwareRevisionCharacteristic() {
        }

        public static void read(BluetoothGatt gatt) throws BleException {
            BleGatt.read(gatt, BleDeviceInformationService.UUID, UUID);
        }

        public static String getFirmwareRevision(BluetoothGattCharacteristic characteristic) {
            return BleGatt.getString(characteristic);
        }
    }

    public static final class HardwareRevisionCharacteristic {
        public static final java.util.UUID UUID = BleGatt.sigUuid(0x2A27);

        private HardwareRevisionCharacteristic() {
        }

        public static void read(BluetoothGatt gatt) throws BleException {
            BleGatt.read(gatt, BleDeviceInformationService.UUID, UUID);
        }

        /**
         * Same decoding as the other getters; nothing here checks which characteristic is passed
         * in.
         */
        public static String getHardwareRevision(BluetoothGattCharacteristic characteristic) {
            return BleGatt.getString(characteristic);
        }
    }
}
