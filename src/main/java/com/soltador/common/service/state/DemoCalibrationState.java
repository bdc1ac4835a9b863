package com.soltador.common.service.state;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.DeviceType;
import com.soltador.common.service.SensorService;
import com.soltador.common.service.state.shaftalignment.DemoAlignStateHorizontal;
import com.soltador.common.service.state.shaftalignment.DemoAlignStateHorizontalCorrected;
import com.soltador.common.service.state.shaftalignment.DemoNineState;
import com.soltador.common.service.state.shaftalignment.DemoNineStateCorrected;
import com.soltador.common.service.state.shaftalignment.DemoThreeState;
import com.soltador.common.service.state.shaftalignment.DemoThreeStateCorrected;
import com.soltador.common.service.state.shaftalignment.DemoTwelveState;
import com.soltador.common.service.state.shaftalignment.DemoTwelveStateCorrected;
import com.soltador.utilities.Log;

/**
 * Demo state that moves the simulated unit from one angle and inductive
 * values to others over a given travel time.
 */
public class DemoCalibrationState extends DemoBaseState {

    private double mAngle;

    /**
     * After the travel time has passed, this many extra ticks still run the interpolation before
     * values snap to the targets.
     */
    private static final int NO_OF_SAMPLES = 12;
    /**
     * Interval between sent updates, about 12 Hz
     */
    private static final int UPDATE_INTERVAL_MS = 83;
    private static final float INDUCTIVE_VALUE = 2.9315f;

    private int mExtraUpdate;
    /**
     * Current X value to add to the service
     */
    private float mX;
    /**
     * Current Y value to add to the service
     */
    private float mY;
    /**
     * Current Z value to add to the service
     */
    private float mZ;
    /**
     * Current value A to add to the service
     */
    private float mA = INDUCTIVE_VALUE;
    /**
     * Current value B to add to the service
     */
    private float mB = INDUCTIVE_VALUE;
    private Interpolator mInterpolator;
    /**
     * The time between the values of interpolation
     */
    private long mTravelTime;
    /**
     * The start inductive value for variable A when about to move to another
     * state
     */
    private float mFromA;
    /**
     * The Desired inductive value for variable A when about to move to another
     * state
     */
    private float mToA;
    /**
     * The start inductive value for variable B when about to move to another
     * state
     */
    private float mFromB;
    /**
     * The Desired inductive value for variable B when about to move to another
     * state
     */
    private float mToB;
    /**
     * The start angle
     */
    private final double mFromAngle;
    /**
     * The desired angle
     */
    private final double mToAngle;
    /**
     * Time when the travel started
     */
    private long mStartTime;

    public DemoCalibrationState(ISensorServiceStateMachine stateMachine, String tag, MeasuringUnit movable,
                                float fromA, float toA, float fromB, float toB, double fromAngle, double toAngle,
                                long travelTime) {

        super(stateMachine, tag, movable);

        mInterpolator = new AccelerateDecelerateInterpolator();

        mFromA = fromA;
        mToA = toA;
        mFromB = fromB;
        mToB = toB;
        mTravelTime = travelTime;
        mFromAngle = fromAngle;
        mToAngle = toAngle;
        // Travel time is measured from construction, not from onEnterState, so a delay before
        // entry shortens the visible move.
        mStartTime = System.currentTimeMillis();
    }

    @Override
    public void onEnterState() {

        // The first tick comes one interval after entering; mExtraUpdate is reset so the settle
        // count restarts.
        getStateMachine().queueTimer(UPDATE_INTERVAL_MS);
        mExtraUpdate = 0;
    }

    @Override
    public void onExitState() {

        getStateMachine().removeTimer();
    }

    @Override
    public void onTimer() {

        long now = System.currentTimeMillis();

        if (isStatic()) {
            mX = (float) getXfromAngle(mToAngle);
            mY = (float) getYfromAngle(mToAngle);
            mZ = (float) getZfromAngle(mToAngle);
            mA = mToA;
            mB = mToB;
        } else {
            updateValues();
        }

        sendAccelerometerUpdate(DeviceType.MOVABLE, mX, mY, mZ);
        sendInductiveUpdate(mA, true, mB, true);

        ISensorServiceStateMachine stateMachine = getStateMachine();
        if (stateMachine != null) {
            // Subtracts the time spent in this tick to keep the period near 83 ms; for example 5
            // ms of work queues a 78 ms timer.
            stateMachine.queueTimer(UPDATE_INTERVAL_MS - (System.currentTimeMillis() - now));
        }
    }

    /**
     * Determine when values current values equate to the desired demo values
     *
     * @return true if values are (current == desired)
     */
    protected boolean isStatic() {
        // Has a side effect: every call after the travel time increments mExtraUpdate, so it
        // returns true from the 13th such call on.
        if (System.currentTimeMillis() < mStartTime + mTravelTime) {
            return false;
        } else {
            mExtraUpdate++;
            return NO_OF_SAMPLES < mExtraUpdate;
        }
    }

    private void updateValues() {

        // Remaining travel time in ms; it is negative after the end, which pushes
        // interpolationValue above 1 until it is clamped.
        float diff = (mStartTime + mTravelTime - System.currentTimeMillis());

        // Interpolation value
        float interpolationValue = 1 - diff / mTravelTime;
        if (1F < interpolationValue) {
            interpolationValue = 1F;
        }

        // The accelerate-decelerate curve starts and ends slowly; 0.5 maps to 0.5 and 0 and 1 map
        // to themselves.
        float interpolation = mInterpolator.getInterpolation(interpolationValue);

        // mAngle is also passed to the next demo state so it starts from the last angle reached.
        mAngle = mFromAngle + (mToAngle - mFromAngle) * interpolation;

        mX = (float) getXfromAngle(mAngle);
        mY = (float) getYfromAngle(mAngle);
        mZ = (float) getZfromAngle(mAngle);

        mA = mFromA + (mToA - mFromA) * interpolation;
        mB = mFromB + (mToB - mFromB) * interpolation;
    }

    private double getXfromAngle(double aAngle) {
        return 0;
    }

    /**
     * Uses the field mAngle, not the argument, so in the static branch of onTimer the values
     * reflect the last interpolated angle rather than mToAngle.
     */
    private double getYfromAngle(double aAngle) {
        return Math.sin(mAngle);
    }

    private double getZfromAngle(double aAngle) {
        return Math.cos(mAngle);
    }

    @Override
    public void onDemoEvent(int event) {

        ISensorServiceStateMachine stateMachine = getStateMachine();
        BaseState nextState = null;
        // The idle request goes to IdleState, the connecting request returns to
        // DemoConnectingState, and other requests without a branch leave the state unchanged.
        if (event == SensorService.DEMO_REQUEST_IDLE) {
            nextState = new IdleState(stateMachine);
        } else if (SensorService.DEMO_REQUEST_9_O_CLOCK_FOUND == event) {
            nextState = new DemoNineState(stateMachine, getMovable(), mAngle);
        } else if (SensorService.DEMO_REQUEST_12_O_CLOCK_FOUND == event) {
            nextState = new DemoTwelveState(getStateMachine(), getMovable(), mAngle);
        } else if (SensorService.DEMO_REQUEST_3_O_CLOCK_FOUND == event) {
            nextState = new DemoThreeState(getStateMachine(), getMovable(), mAngle);
        } else if (SensorService.DEMO_REQUEST_9_O_CLOCK_CORRECTED == event) {
            nextState = new DemoNineStateCorrected(stateMachine, getMovable(), mAngle);
        } else if (SensorService.DEMO_REQUEST_12_O_CLOCK_CORRECTED == event) {
            nextState = new DemoTwelveStateCorrected(getStateMachine(), getMovable(), mAngle);
        } else if (SensorService.DEMO_REQUEST_3_O_CLOCK_CORRECTED == event) {
            nextState = new DemoThreeStateCorrected(getStateMachine(), getMovable(), mAngle);
        } else if (SensorService.DEMO_REQUEST_ALIGN_HORIZONTAL == event) {
            nextState = new DemoAlignStateHorizontal(getStateMachine(), getMovable(), mAngle);
        } else if (SensorService.DEMO_REQUEST_ALIGN_HORIZONTAL_CORRECTED == event) {
            nextState = new DemoAlignStateHorizontalCorrected(getStateMachine(), getMovable(), mAngle);
        } else if (SensorService.DEMO_REQUEST_CONNECTING == event) {
            // Move to the connecting state
            nextState = new DemoConnectingState(getStateMachine(), getMovable());
        }
        Log.d(DemoCalibrationState.class.getSimpleName(), "onDemoEvent" + nextState);
        if (nextState != null) {
            stateMachine.onNextState(nextState);
        }
    }
}
