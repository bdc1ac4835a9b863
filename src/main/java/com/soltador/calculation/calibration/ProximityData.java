package com.soltador.calculation.calibration;

/**
 * Calibration table of the two inductive sensors: reference distances in mm and the raw reading
 * of each sensor at those distances.
 */
public class ProximityData {

    private final float[] mDistances;
    private final float[] mRawA;
    private final float[] mRawB;

    /**
     * The arrays are kept as passed; distances and both raw arrays must have the same length.
     */
    public ProximityData(float[] distances, float[] rawA, float[] rawB) {
        mDistances = distances;
        mRawA = rawA;
        mRawB = rawB;
    }

    public float[] getDistances() {
        return mDistances;
    }

    public float[] getRawA() {
        return mRawA;
    }

    public float[] getRawB() {
        return mRawB;
    }
}
