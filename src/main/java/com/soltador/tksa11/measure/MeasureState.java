/*
 * Defines the measurement workflow as a chain of states, each carrying a target roll in radians,
 * its successor and a subtitle string resource. The run goes NotMeasuring, Setup, the nine, twelve
 * and three o'clock positions, MeasurementDone and two alignment steps. It then repeats the three
 * positions and two alignment steps as corrected states, ending at AlignHorizontalCorrected, whose
 * successor is null.
 */
package com.soltador.tksa11.measure;

import com.soltador.tksa11.R;

public enum MeasureState {
    /**
     * Constants are declared last-to-first because an enum constant's arguments cannot name a
     * constant declared after it.
     */
    AlignHorizontalCorrected(-1.0f, null, R.string.HorizontalKey),
    AlignVerticalCorrected(-1.0f, AlignHorizontalCorrected, R.string.NavCorrectionShimKey),
    Corrected(-1.0f, AlignVerticalCorrected, R.string.NavResultAsCorrectedKey),
    /**
     * Clock targets: nine is π/2, twelve 0, three -π/2; states without a position carry -1.
     */
    MeasureThreeOClockCorrected(-(float)Math.PI/2.0f, Corrected, R.string.NavMeasurePos3Key),
    MeasureTwelveOClockCorrected(0.0f, MeasureThreeOClockCorrected, R.string.NavMeasurePos2Key),
    MeasureNineOClockCorrected((float)Math.PI/2.0f, MeasureTwelveOClockCorrected, R.string.NavMeasurePos1Key),
    AlignHorizontal(-1.0f, MeasureNineOClockCorrected, R.string.HorizontalKey),
    AlignVertical(-1.0f, AlignHorizontal, R.string.NavCorrectionShimKey),
    MeasurementDone(-1.0f, AlignVertical, R.string.NavResultAsFoundKey),
    MeasureThreeOClock(-(float)Math.PI/2.0f, MeasurementDone, R.string.NavMeasurePos3Key),
    MeasureTwelveOClock(0.0f, MeasureThreeOClock, R.string.NavMeasurePos2Key),
    MeasureNineOClock((float)Math.PI/2.0f, MeasureTwelveOClock, R.string.NavMeasurePos1Key),
    Setup(-1.0f, MeasureNineOClock, R.string.NavResultAsFoundKey),
    NotMeasuring(-1.0f, Setup, R.string.NavResultAsFoundKey);

    private float mTargetRoll;
    private MeasureState mNextState;
    private int mSubTitleResource;

    MeasureState(float targetRoll, MeasureState nextState, int resourceSubTitle) {
        mTargetRoll = targetRoll;
        mNextState = nextState;
        mSubTitleResource = resourceSubTitle;
    }

    public float getTargetRoll() {
        return mTargetRoll;
    }

    public MeasureState getNextState() {
        return mNextState;
    }

    public int getResource() {
        return mSubTitleResource;
    }
}
