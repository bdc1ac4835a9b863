package com.soltador.common.service;

import com.soltador.common.service.DeviceType;

/**
 * Battery level (percent) and charging status of a unit.
 */
interface IBatteryListener {
    void onBatteryLevel(in DeviceType deviceType, int level);

    void onChargingStatus(in DeviceType deviceType, boolean isCharging);
}
