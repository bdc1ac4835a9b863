package com.soltador.common.service;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.DeviceType;
import com.soltador.common.service.IAccelerometerListener;
import com.soltador.common.service.IBatteryListener;
import com.soltador.common.service.IConnectionListener;
import com.soltador.common.service.IInductionListener;

/**
 * The sensor service's binder: connect a unit, control its sensors, and register listeners for
 * what it sends. Every call is queued and handled in order on the service's own thread.
 */
interface ISensorService {
    void connect(in MeasuringUnit movable, in MeasuringUnit stationary);

    void disconnect();

    void registerConnectionListener(IConnectionListener listener);

    void unregisterConnectionListener(IConnectionListener listener);

    void registerAccelerometerListener(in DeviceType deviceType, IAccelerometerListener listener);

    void unregisterAccelerometerListener(in DeviceType deviceType, IAccelerometerListener listener);

    void registerInductionListener(IInductionListener listener);

    void unregisterInductionListener(IInductionListener listener);

    void registerBatteryListener(IBatteryListener listener);

    void unregisterBatteryListener(IBatteryListener listener);

    void requestCalibrationData();

    void controlLaser(in MeasuringUnit device, boolean onOff);

    void onDemoEvent(int demoEvent);
}
