package com.soltador.tksa11.measure;

/**
 * Receives the distanceA and distanceB values for registered listeners.
 */
public interface IDeviceInductionListener extends DeviceMeasurementListener {

    void onInductionValue(float distanceA, float distanceB);
}
