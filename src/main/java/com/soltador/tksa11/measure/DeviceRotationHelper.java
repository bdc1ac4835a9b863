/*
 * Turns calibrated accelerometer samples into a device roll angle and tells registered listeners
 * whether that roll is within tolerance of the current measurement position's target. Samples
 * arriving through onAccelerometerValue are calibrated into a shared holder and fed to short
 * measurement filters. reapplyMeasuredValues feeds that same last sample to longer feedback
 * filters and publishes the resulting roll, which later samples' tolerance checks read. start()
 * must run before either path does anything, and onNewMeasurementState sets the state that both
 * gates sampling and selects the target roll.
 */
package com.soltador.tksa11.measure;

import android.os.RemoteException;

import com.soltador.calculation.calibration.AccelerometerCalibrator;
import com.soltador.common.service.IAccelerometerListener;
import com.soltador.filter.TrimMeanFilter;
import com.soltador.utilities.Log;

import java.util.ArrayList;
import java.util.List;

public class DeviceRotationHelper extends IAccelerometerListener.Stub implements IMeasureStateListener {
    private static final String TAG = DeviceRotationHelper.class.getSimpleName();
    /**
     * Window length of the three measurement filters built in start(); the feedback filters use
     * 60.
     */
    private static final int NO_OF_SAMPLES = 12;

    /**
     * Starts as NotMeasuring, so incoming samples are ignored until a state change arrives.
     */
    private MeasureState mCurrentState = MeasureState.NotMeasuring;
    private TrimMeanFilter filterMeasurementX, filterMeasurementY, filterMeasurementZ;
    private TrimMeanFilter filterFeedbackX, filterFeedbackY, filterFeedbackZ;
    /**
     * mFilteredRoll is written only by reapplyMeasuredValues and read by the tolerance check in
     * onAccelerometerValue.
     */
    private float mRoll, mPitch, mFilteredRoll;
    /**
     * Half-width of the tolerance band in radians: 5 × π / 180 ≈ 0.0873.
     */
    private float mToleranceLevel = 0.08726646f; // 5 degrees;
    /**
     * Last tolerance result sent to listeners; it is compared on each sample so notifications go
     * out only when the result flips.
     */
    private boolean mToleranceAchieved;

    private List<IDeviceRotationListener> mRotationListenerList = new ArrayList<IDeviceRotationListener>();
    private List<IToleranceLimitListener> mToleranceListenerList = new ArrayList<IToleranceLimitListener>();
    private AccelerometerCalibrator mCalibrator = new AccelerometerCalibrator();
    /**
     * Reused output holder: it is passed back into calibratedValue and read later by
     * reapplyMeasuredValues.
     */
    private AccelerometerCalibrator.CalibratedData tempData;

    @Override
    public void onAccelerometerValue(double x, double y, double z) throws RemoteException {
        // The filterFeedbackX check catches samples that arrive before start(); start() creates
        // all six filters together, so the measurement filters are non-null too.
        if (mCurrentState != MeasureState.NotMeasuring && filterFeedbackX != null) {
            tempData = mCalibrator.calibratedValue(x,y,z,tempData);

            // Add the data to the filter, and then use the filtered value further
            filterMeasurementX.addValue(tempData.getX());
            filterMeasurementY.addValue(tempData.getY());
            filterMeasurementZ.addValue(tempData.getZ());

            if (mCurrentState != null) {
                switch (mCurrentState) {
                    // States without a clock position (target roll -1) have no tolerance to check.
                    case NotMeasuring:
                    case Setup:
                    case MeasurementDone:
                    case Corrected:
                    case AlignVertical:
                    case AlignHorizontal:
                    case AlignVerticalCorrected:
                    case AlignHorizontalCorrected:
                        break;
                    default: {
                        // Only the clock positions reach here. Example: in MeasureNineOClock the
                        // target is π/2 ≈ 1.571; a filtered roll of 1.62 gives 0.049, inside
                        // ±0.0873, so OK is sent once; 1.70 gives 0.129, so STOP is sent once.
                        float currentTolerance = mFilteredRoll - mCurrentState.getTargetRoll();
                        if (currentTolerance < mToleranceLevel && currentTolerance > -mToleranceLevel) {
                            if (!mToleranceAchieved) {
                                updateToleranceLimit(true);
                            }
                        } else {
                            if (mToleranceAchieved) {
                                updateToleranceLimit(false);
                            }
                        }
                    }
                }
            }

        }

    }

    /**
     * Call this method to make sure that current values are stored in the Trimmean Filter to use
     * the correct calculations.
     */
    public void start() {
        // The third argument is 0, 1, 0 for X, Y, Z, the same vector runCalibrationTest leaves in
        // tempData, for which the roll -atan2(0, 1) is 0.
        filterFeedbackX = new TrimMeanFilter(0.5f, 60, 0.0);
        filterFeedbackY = new TrimMeanFilter(0.5f, 60, 1.0);
        filterFeedbackZ = new TrimMeanFilter(0.5f, 60, 0.0);
        filterMeasurementX = new TrimMeanFilter(1.0f, NO_OF_SAMPLES, 0.0);
        filterMeasurementY = new TrimMeanFilter(1.0f, NO_OF_SAMPLES, 1.0);
        filterMeasurementZ = new TrimMeanFilter(1.0f, NO_OF_SAMPLES, 0.0);
        // Clearing the flag means the next in-tolerance sample sends OK again.
        mToleranceAchieved = false;
    }

    /**
     * A listener implementing both interfaces joins both lists and gets both immediate callbacks,
     * which hand it the current roll and tolerance state without waiting for the next change.
     */
    public void addListener(DeviceMeasurementListener listener) {
        // This method does not check for double adding a listener, we assume the listener is
        // properly taking care of this.
        if (listener instanceof IDeviceRotationListener) {
            mRotationListenerList.add((IDeviceRotationListener) listener);
            ((IDeviceRotationListener) listener).onRotationValue(mPitch, mFilteredRoll);
        }
        if (listener instanceof IToleranceLimitListener) {
            mToleranceListenerList.add((IToleranceLimitListener) listener);
            ((IToleranceLimitListener) listener).onToleranceLimitReached(getClass(), mToleranceAchieved ?
                    IToleranceLimitListener.State.OK : IToleranceLimitListener.State.STOP);
        }
    }

    public void removeListener(DeviceMeasurementListener listener) {
        if (listener instanceof IDeviceRotationListener) {
            // List removal matches by equals and drops one occurrence per call.
            mRotationListenerList.remove(listener);
        }
        if (listener instanceof IToleranceLimitListener) {
            mToleranceListenerList.remove(listener);
        }

    }

    /**
     * Stores the new result first, then sends OK or STOP to every tolerance listener; WARNING is
     * never sent from here.
     */
    public void updateToleranceLimit(boolean isWithinTolerance) {
        mToleranceAchieved = isWithinTolerance;
        for (IToleranceLimitListener listener : mToleranceListenerList) {
            listener.onToleranceLimitReached(this.getClass(), isWithinTolerance ?
                    IToleranceLimitListener.State.OK : IToleranceLimitListener.State.STOP);
        }
    }

    public float getMeasuredRoll() {
        if (filterMeasurementX != null){
            // Roll is the negated angle of the filtered (X, Y) vector: (0, 1) gives 0, (-1, 0)
            // gives π/2 and (1, 0) gives -π/2, matching the twelve, nine and three o'clock targets
            // in MeasureState.
            mRoll =  (float)-Math.atan2(filterMeasurementX.filter(), filterMeasurementY.filter());
            return mRoll;
        } else {
            // Before start() there are no filters, so 0 is returned.
            return 0f;
        }
    }

    @Override
    public void onNewMeasurementState(MeasureState newState) {
        // The state is stored before forwarding, so it already governs the next accelerometer
        // sample.
        mCurrentState = newState;

        for (IDeviceRotationListener listener : mRotationListenerList) {
            listener.onNewMeasurementState(mCurrentState);

        }

    }

    /**
     * Set the calibrator, this commands runs a quick self-test to see if the calibration results
     * are as expected
     * @param calibrator
     */
    public void setCalibrator(AccelerometerCalibrator calibrator) {
        mCalibrator = calibrator;
        // The self-test writes into tempData and resets it at the end.
        runCalibrationTest();

    }

    /**
     * Pushes two fixed tables of six samples through the current calibrator and logs each result;
     * nothing is checked or returned.
     */
    private void runCalibrationTest() {
        double[][] testData1 = {{-1.047,-0.029,0.004},{0.01,1.01,-0.021},{-0.009,0.014,1.014},{-0.036,-1.033,0.018},
                                {-0.018,-0.032,-1.014},{1.021,0.01,-0.006}};
        Log.d(TAG, "Calibrator test for the 1000 device ------------------------");
        for (int i=0; i<testData1.length; i++) {
            tempData = mCalibrator.calibratedValue(testData1[i][0],testData1[i][1],testData1[i][2],tempData);
            Log.d(TAG, "Calibrator test data 1: ["+tempData.getX()+", "+tempData.getY() + " " +
                    ""+tempData.getZ()+"]");
        }
        double[][] testData2 = {{-1.03,-0.02,0.02},{0.02,1.01,0.02},{-0.01,-0.0,1.03},{-0.03,-1.01,0.02},
                {-0.0,-0.0,-0.99},{1.02,0.02,0.025}};
        Log.d(TAG, "Calibrator test for the 0100 device ------------------------");
        for (int i=0; i<testData2.length; i++) {
            tempData = mCalibrator.calibratedValue(testData2[i][0],testData2[i][1],testData2[i][2],tempData);
            Log.d(TAG, "Calibrator test data 2: ["+tempData.getX()+", "+tempData.getY() + " " +
                    ""+tempData.getZ()+"]");
        }
        // Overwrites the last test sample with (0, 1, 0), roll 0, so a following
        // reapplyMeasuredValues does not publish test data.
        tempData.set(0,1,0);
    }

    /**
     * Re-calculate the measured rotation value based on the last data values added to the
     * trimmean filter.
     */
    public void reapplyMeasuredValues() {
        // Needs both a calibrated sample and a prior start(); otherwise nothing is published.
        if (tempData != null) {
            if (filterFeedbackX != null) {
                filterFeedbackX.addValue(tempData.getX());
                filterFeedbackY.addValue(tempData.getY());
                filterFeedbackZ.addValue(tempData.getZ());

                // Same formula as getMeasuredRoll but over the 60-sample feedback filters, giving
                // the roll the tolerance check reads.
                mFilteredRoll = (float) -Math.atan2(filterFeedbackX.filter(), filterFeedbackY.filter());

                for (IDeviceRotationListener listener : mRotationListenerList) {
                    listener.onRotationValue(mPitch, mFilteredRoll);
                }
            }
        }

    }
}
