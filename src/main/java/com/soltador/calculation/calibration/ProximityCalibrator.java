package com.soltador.calculation.calibration;

/**
 * Turns raw inductive readings into millimetres by piecewise-linear interpolation in the unit's
 * calibration table, extrapolating the first and last segments past the table's ends.
 */
public class ProximityCalibrator {

    public static class CalibratedData {
        private float mA;
        private float mB;

        public float getA() {
            return mA;
        }

        public float getB() {
            return mB;
        }

        public void set(float a, float b) {
            mA = a;
            mB = b;
        }
    }

    private final ProximityData mData;

    public ProximityCalibrator(ProximityData data) {
        mData = data;
    }

    /**
     * @param out filled in place and returned; a new one is made when null
     */
    public CalibratedData calibratedValue(float rawA, float rawB, CalibratedData out) {
        if (null == out) {
            out = new CalibratedData();
        }
        // Each sensor uses its own raw column against the shared distances.
        out.set(interpolate(mData.getRawA(), rawA), interpolate(mData.getRawB(), rawB));
        return out;
    }

    /**
     * The raw readings rise with the distance, e.g. raw 0.66 and 1.14 at 1.5 and 2.0 mm put raw
     * 0.90 at 1.75 mm.
     */
    private float interpolate(float[] raw, float value) {
        float[] distances = mData.getDistances();
        int i = 0;
        // Segment i runs from raw[i] to raw[i + 1]; values past the last one use the last segment.
        while (i < raw.length - 2 && value > raw[i + 1]) {
            i++;
        }
        float span = raw[i + 1] - raw[i];
        // Equal neighbouring raw readings give the segment's lower distance instead of a division
        // by zero.
        if (0 == span) {
            return distances[i];
        }
        return distances[i] + (value - raw[i]) * (distances[i + 1] - distances[i]) / span;
    }
}
