package com.soltador.calculation;

import com.soltador.utilities.Log;

/**
 * Shaft alignment from the two distance sensors, in metres (ratios are slopes). Three readings per
 * sensor are stored with their roll, in measuring order 9, 12 and 3 o'clock. Per sensor the
 * horizontal value is (r9 - r3) / 2 and the vertical one (r9 + r3) / 2 - r12. Sensor A reads at
 * the coupling, sensor B at C to M: the ratio is (B - A) / (C to M), the offset is A, the angle
 * atan(ratio), and the value at a foot is offset + ratio * (C to foot). Vertical foot values are
 * the shims, horizontal ones the moves. Live values take the live reading in place of the 3
 * o'clock one.
 */
public class ShaftCalculation {
    private static final String TAG = ShaftCalculation.class.getSimpleName();

    private static final int NINE = 0;
    private static final int TWELVE = 1;
    private static final int THREE = 2;
    private static final int NO_OF_READINGS = 3;

    private final double[] mA = new double[NO_OF_READINGS];
    private final double[] mB = new double[NO_OF_READINGS];
    private final double[] mRoll = new double[NO_OF_READINGS];
    private int mNoOfReadings;

    /**
     * Volatile, but the three are written one by one, so a reader can see values from two
     * different samples.
     */
    private volatile double mLiveA;
    private volatile double mLiveB;
    private volatile double mLiveRoll;

    /** Distances from the coupling to the sensor B plane (M) and to the front and back feet */
    private double mCToM;
    private double mCToF1;
    private double mCToF2;

    public void init() {
        restartMeasurement();
    }

    public void restartMeasurement() {
        // Only the count is reset; old readings stay in the arrays until they are overwritten, and
        // the getters ignore them.
        mNoOfReadings = 0;
    }

    public void setLDMOfs(double cToM, double cToF1, double cToF2) {
        mCToM = cToM;
        mCToF1 = cToF1;
        mCToF2 = cToF2;
    }

    /**
     * Stores the next reading of the measuring order 9, 12, 3 o'clock.
     */
    public void setValuesForSC(double a, double b, double roll) {
        // A fourth reading is dropped; restartMeasurement starts a new set.
        if (NO_OF_READINGS == mNoOfReadings) {
            Log.w(TAG, "All readings taken, ignoring " + a + ", " + b);
            return;
        }
        mA[mNoOfReadings] = a;
        mB[mNoOfReadings] = b;
        mRoll[mNoOfReadings] = roll;
        mNoOfReadings++;
    }

    public void setLiveValuesForS(double a, double b, double roll) {
        mLiveA = a;
        mLiveB = b;
        mLiveRoll = roll;
    }

    /**
     * @return {offset, ratio}, NaN until the readings it needs (9, 12 and 3 or live) are taken
     */
    private double[] line(boolean vertical, boolean live) {
        // Live values need only 9 and 12 o'clock (two readings); stored values need all three.
        if (mNoOfReadings < (live ? TWELVE + 1 : NO_OF_READINGS)) {
            return new double[] {Double.NaN, Double.NaN};
        }
        double a = sensorValue(mA, live ? mLiveA : mA[THREE], vertical);
        double b = sensorValue(mB, live ? mLiveB : mB[THREE], vertical);
        // Divides by mCToM, so setLDMOfs must run first; while it is 0 the ratio is infinite or
        // NaN.
        return new double[] {a, (b - a) / mCToM};
    }

    private static double sensorValue(double[] readings, double three, boolean vertical) {
        // E.g. r9 0.2, r12 0.1 and r3 0.4 give horizontal (0.2 - 0.4) / 2 = -0.1 and vertical (0.2
        // + 0.4) / 2 - 0.1 = 0.2.
        return vertical ? (readings[NINE] + three) / 2 - readings[TWELVE] : (readings[NINE] - three) / 2;
    }

    private static double atFoot(double[] line, double distance) {
        // E.g. offset 0.1, ratio 0.002 and distance 200 give 0.1 + 0.4 = 0.5.
        return line[0] + line[1] * distance;
    }

    public double getHorizontalOffset() {
        return line(false, false)[0];
    }

    public double getHorizontalRatio() {
        return line(false, false)[1];
    }

    public double getHorizontalAngle() {
        // In radians; NaN while readings are missing.
        return Math.atan(getHorizontalRatio());
    }

    public double getFrontFootMove() {
        return atFoot(line(false, false), mCToF1);
    }

    public double getBackFootMove() {
        return atFoot(line(false, false), mCToF2);
    }

    public double getVerticalOffset() {
        return line(true, false)[0];
    }

    public double getVerticalRatio() {
        return line(true, false)[1];
    }

    public double getVerticalAngle() {
        return Math.atan(getVerticalRatio());
    }

    public double getFrontFootShims() {
        return atFoot(line(true, false), mCToF1);
    }

    public double getBackFootShims() {
        return atFoot(line(true, false), mCToF2);
    }

    public double getHorizontalOffsetLive() {
        return line(false, true)[0];
    }

    public double getHorizontalRatioLive() {
        return line(false, true)[1];
    }

    public double getHorizontalAngleLive() {
        return Math.atan(getHorizontalRatioLive());
    }

    public double getFrontFootMoveLive() {
        return atFoot(line(false, true), mCToF1);
    }

    public double getBackFootMoveLive() {
        return atFoot(line(false, true), mCToF2);
    }

    public double getVerticalOffsetLive() {
        return line(true, true)[0];
    }

    public double getVerticalRatioLive() {
        return line(true, true)[1];
    }

    public double getVerticalAngleLive() {
        return Math.atan(getVerticalRatioLive());
    }

    public double getFrontFootShimsLive() {
        return atFoot(line(true, true), mCToF1);
    }

    public double getBackFootShimsLive() {
        return atFoot(line(true, true), mCToF2);
    }
}
