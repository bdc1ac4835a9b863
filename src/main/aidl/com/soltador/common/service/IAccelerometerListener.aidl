package com.soltador.common.service;

/**
 * Accelerometer values of one unit, as the service sends them.
 */
interface IAccelerometerListener {
    void onAccelerometerValue(double x, double y, double z);
}
