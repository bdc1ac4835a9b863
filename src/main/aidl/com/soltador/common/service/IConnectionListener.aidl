package com.soltador.common.service;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.DeviceType;
import com.soltador.common.service.SensorState;

/**
 * Connection state of the service, and the connected unit with its calibration data.
 */
interface IConnectionListener {
    void onConnectionStatus(in SensorState state);

    void onCalibrationData(in DeviceType deviceType, in MeasuringUnit unit);
}
