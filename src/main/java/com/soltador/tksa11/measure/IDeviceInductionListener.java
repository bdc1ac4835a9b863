package com.soltador.tksa11.measure;

/**
 * Receives the softLeft and softRight values for registered listeners.
 */
public interface IDeviceInductionListener extends DeviceMeasurementListener {

    void onInductionValue(float softLeft, float softRight);
}
