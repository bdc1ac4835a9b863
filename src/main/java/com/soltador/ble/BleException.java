package com.soltador.ble;

/**
 * A GATT operation could not be started: the service or characteristic is missing on the unit, or
 * the stack refused the request.
 */
public class BleException extends Exception {

    public BleException(String message) {
        // Only a message and no GATT status, since the operation never started.
        super(message);
    }
}
