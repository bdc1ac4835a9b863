/*
 * Receives each measurement state change; DeviceRotationHelper forwards them onward.
 */
package com.soltador.tksa11.measure;

public interface IMeasureStateListener {
    void onNewMeasurementState(MeasureState newState);
}
