/*
 * Receives the pitch and roll values DeviceRotationHelper broadcasts to listeners.
 */
package com.soltador.tksa11.measure;

public interface IDeviceRotationListener extends DeviceMeasurementListener {

    void onRotationValue(float pitch, float roll);
}
