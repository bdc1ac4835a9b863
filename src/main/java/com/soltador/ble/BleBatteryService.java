package com.soltador.ble;

import android.bluetooth.BluetoothGatt;

import java.util.UUID;

/**
 * Standard Battery service (0x180F).
 */
public final class BleBatteryService {
    public static final UUID UUID = BleGatt.sigUuid(0x180F);

    private BleBatteryService() {
    }

    /**
     * Battery Level (0x2A19): one unsigned byte, percent; read and notified.
     */
    public static final class BatteryLevelCharacteristic {
        public static final java.util.UUID UUID = BleGatt.sigUuid(0x2A19);

        private BatteryLevelCharacteristic() {
        }

        public static void read(BluetoothGatt gatt) throws BleException {
            // The qualified name is the service; the bare UUID is this characteristic's own, which
            // hides the outer one.
            BleGatt.read(gatt, BleBatteryService.UUID, UUID);
        }

        public static void startListening(BluetoothGatt gatt) throws BleException {
            BleGatt.startListening(gatt, BleBatteryService.UUID, UUID);
        }

        /**
         * @return the level 0..100, or -1 for a missing value or one above 100
         */
        public static int getLevel(byte[] value) {
            if (null == value || value.length < 1) {
                return -1;
            }
            // Masked to read the byte as unsigned, so 0xFF reads 255 and is rejected rather than
            // taken as -1.
            int level = value[0] & 0xff;
            return level > 100 ? -1 : level;
        }
    }
}
