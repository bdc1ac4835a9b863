package com.soltador.ble;

import android.bluetooth.BluetoothGatt;

import java.util.UUID;

/**
 * The unit's Storage service, which holds its calibration block: the app writes the key, then for
 * each page writes the page index and reads the page's bytes from the content characteristic.
 */
public final class BleStorageService {
    public static final UUID UUID = BleGatt.unitUuid(0x0200);

    private BleStorageService() {
    }

    /**
     * Access key (16 bytes) that opens the storage for reading.
     */
    public static final class KeyCharacteristic {
        public static final java.util.UUID UUID = BleGatt.unitUuid(0x0201);

        private KeyCharacteristic() {
        }

        public static void write(BluetoothGatt gatt, byte[] key) throws BleException {
            // The key is written as given; its length is not checked here.
            BleGatt.write(gatt, BleStorageService.UUID, UUID, key);
        }
    }

    /**
     * Index (one byte) of the page the content characteristic shows.
     */
    public static final class PageCharacteristic {
        public static final java.util.UUID UUID = BleGatt.unitUuid(0x0202);

        private PageCharacteristic() {
        }

        public static void write(BluetoothGatt gatt, int page) throws BleException {
            // The cast keeps only the low byte, so pages are 0..255 and 256 would select page 0.
            BleGatt.write(gatt, BleStorageService.UUID, UUID, new byte[] {(byte) page});
        }
    }

    /**
     * The bytes of the selected page.
     */
    public static final class ContentCharacteristic {
        public static final java.util.UUID UUID = BleGatt.unitUuid(0x0203);

        private ContentCharacteristic() {
        }

        public static void read(BluetoothGatt gatt) throws BleException {
            // Reads whichever page the last page write selected, so it has to wait for that
            // write's confirmation.
            BleGatt.read(gatt, BleStorageService.UUID, UUID);
        }
    }
}
