package com.soltador.calculation.calibration;

import android.os.Parcelable;

/**
 * Calibration data a measuring unit keeps in its storage: the data its distance sensors are
 * calibrated with and the accelerometer block.
 */
public abstract class CalibrationData implements Parcelable {

    /**
     * @return the calibration data of the unit's alignment (distance) sensors
     */
    public abstract Object getAlignmentData();

    /**
     * @return the accelerometer block, as AccelerometerCalibrator takes it
     */
    public abstract float[] getAccelerometerData();
}
