package com.soltador.tksa11.measure;

import android.os.RemoteException;

import com.soltador.calculation.calibration.ProximityCalibrator;
import com.soltador.common.service.IInductionListener;
import com.soltador.filter.TrimMeanFilter;
import com.soltador.utilities.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives raw induction values through the service callback, converts them to distances in
 * metres, smooths them and reports a tolerance state of OK, WARNING or STOP to registered
 * listeners. It only acts while the measure state is not NotMeasuring and after start() has
 * created the filters.
 */
public class DeviceInductionHelper extends IInductionListener.Stub implements IMeasureStateListener
{
    private static String TAG = DeviceInductionHelper.class.getSimpleName();
    
    /** Store values from this number of samples */
    private static final int NO_OF_SAMPLES = 12;
    /*
     * Tolerance level settings
     * We have two regions which are considered being "good", one larger region and
     * one smaller region. The larger region will generate a warning.
     */
    /** at which offset is the measurement considered being ok - minimum */
    private final static float TOLERANCE_LEVEL_OK_MIN = 0.0025f;
    /** at which offset is the measurement considered being ok - maximum */
    private final static float TOLERANCE_LEVEL_OK_MAX = 0.0035f;
    /** at which offset does the warning region start - minimum */
    private final static float TOLERANCE_LEVEL_WARNING_MIN = 0.0005f;
    /** at which offset is the warning region stops, outside this one we have to stop measurements -  maximum */
    private final static float TOLERANCE_LEVEL_WARNING_MAX = 0.0050f;
    
    /** Filter used to determine the value to display to the user */
    private TrimMeanFilter mFilterFeedbackA, mFilterFeedbackB;
    /** Filter used to determine the value used for the measurement */
    private TrimMeanFilter mFilterMeasurementA, mFilterMeasurementB;
    
    /** Contains the most recent calibrated values */
    private ProximityCalibrator.CalibratedData tempData;
    
    /** keeps track of the current tolerance limit */
    private IToleranceLimitListener.State mToleranceState;
    
    /** Converts the raw induction values into distances */
    private ProximityCalibrator mCalibrator;
    
    private MeasureState mCurrentState = MeasureState.NotMeasuring;

    /** Contains the most recent distance A value in m */
    private float mDistanceA;
    /** Contains the most recent distance B value in m */
    private float mDistanceB;
    
    /** The list of listeners we have to inform about the current induction state */
    private List<IDeviceInductionListener> mInductionListenerList = new ArrayList<IDeviceInductionListener>();
    /** The list of listeners we have to inform about the tolerance limits */
    private List<IToleranceLimitListener> mToleranceListenerList = new ArrayList<IToleranceLimitListener>();
    
    /**
     * Initialize helper class
     */
    public void start()
    {
        /* Instantiate objects */
        mFilterFeedbackA = new TrimMeanFilter(5, 0);
        // The feedback filters are built with different arguments from the measurement filters, so
        // the displayed distance and the distance saved for a measurement can differ for the same
        // input.
        mFilterFeedbackB = new TrimMeanFilter(5, 0);
        mFilterMeasurementA = new TrimMeanFilter(1.0f, NO_OF_SAMPLES);
        mFilterMeasurementB = new TrimMeanFilter(1.0f, NO_OF_SAMPLES);
        
        /* Fill the buffers with initial values to help the filter */
        for (int i = 0; i < NO_OF_SAMPLES; i++)
        {
            // Pre-filling with 3.0 (3 mm once scaled by 0.001) puts the display value in the OK
            // band before any real sample arrives. The measurement filters are not pre-filled, so
            // they hold only real samples.
            mFilterFeedbackA.addValue(3.0);
            mFilterFeedbackB.addValue(3.0);
        }
    }

    @Override
    public void onInductionValue(double a, boolean aNew, double b, boolean bNew) throws RemoteException
    {
        /* Check that we are currently measuring */
        if (mCurrentState == MeasureState.NotMeasuring || mFilterFeedbackA == null)
        {
            return;
        }
        
        // tempData is filled in place here, so it must already exist. setCalibrator() creates it
        // through runCalibrationTest(), so a calibrator has to be set before measuring starts.
        mCalibrator.calibratedValue((float)a, (float)b, tempData);
        /* Put the measured value into the buffers */
        mFilterFeedbackA.addValue(tempData.getA());
        mFilterMeasurementA.addValue(tempData.getA());
        mFilterFeedbackB.addValue(tempData.getB());
        mFilterMeasurementB.addValue(tempData.getB());
        
        // Every sample triggers a full tolerance check and a broadcast to all listeners on the
        // callback thread.
        filterAndCheckValues();
    }
    
    /** Perform filtering of the value and check tolerance limits */
    private void filterAndCheckValues()
    {
        /* Filter the data */
        mDistanceA = (float)mFilterFeedbackA.filter() * 0.001f;
        // The filters work in millimetres and the stored distances are in metres. For example, a
        // filtered 3.0 gives 0.003 m, which is inside the OK band of 0.0025 to 0.0035.
        mDistanceB = (float)mFilterFeedbackB.filter() * 0.001f;
        
        /* Check the tolerance limits */
        if ((mDistanceA > TOLERANCE_LEVEL_OK_MIN) && (mDistanceA < TOLERANCE_LEVEL_OK_MAX) &&
                (mDistanceB > TOLERANCE_LEVEL_OK_MIN) && (mDistanceB < TOLERANCE_LEVEL_OK_MAX))
        {
            // Both sensors must be inside the band. The bounds are exclusive, so a value exactly
            // at 0.0025 or 0.0035 falls through to WARNING.
            updateToleranceLimit(IToleranceLimitListener.State.OK);
        }
        else if ((mDistanceA > TOLERANCE_LEVEL_WARNING_MIN) && (mDistanceA < TOLERANCE_LEVEL_WARNING_MAX) &&
                (mDistanceB > TOLERANCE_LEVEL_WARNING_MIN) && (mDistanceB < TOLERANCE_LEVEL_WARNING_MAX))
        {
            updateToleranceLimit(IToleranceLimitListener.State.WARNING);
        }
        else
        {
            // Anything outside the warning band on either sensor, or NaN, ends here because every
            // comparison with NaN is false.
            updateToleranceLimit(IToleranceLimitListener.State.STOP);
        }
        
        /* Send the new value to all listeners */
        for (IDeviceInductionListener listener : mInductionListenerList)
        {
            listener.onInductionValue(mDistanceA, mDistanceB);
        }
    }
 
    
    /**
     * Update the tolerance limit (if needed) and inform the listeners
     * @param state
     */
    private void updateToleranceLimit(IToleranceLimitListener.State state)
    {
        // Listeners hear only about changes, so repeated samples in the same band cause no
        // notifications.
        if (mToleranceState != state)
        {
            mToleranceState = state;
            
            for (IToleranceLimitListener listener : mToleranceListenerList)
            {
                // The reporting class is passed so that a listener can tell this source apart from
                // other sources of tolerance events.
                listener.onToleranceLimitReached(this.getClass(), mToleranceState);
            }
        }
    }

    /**
     * Add a new listener to the listeners list
     * @param listener The listener which should added
     */
    public void addListener(DeviceMeasurementListener listener)
    {
        // A listener can implement both interfaces. It is then added to both lists and receives
        // both initial values.
        if (listener instanceof IToleranceLimitListener)
        {
            mToleranceListenerList.add((IToleranceLimitListener)listener);
            
            /* Send initial value */
            ((IToleranceLimitListener)listener).onToleranceLimitReached(this.getClass(), mToleranceState);
        }
        
        // The initial value is whatever was last computed, which is 0 m before the first sample.
        if (listener instanceof IDeviceInductionListener)
        {
            mInductionListenerList.add((IDeviceInductionListener)listener);
            
            /* Send initial value */
            ((IDeviceInductionListener)listener).onInductionValue(mDistanceA, mDistanceB);
        }
    }
    
    /**
     * Remove listener from the listeners list
     * @param listener The listener to be removed
     */
    public void removeListener(DeviceMeasurementListener listener)
    {
        if (listener instanceof IToleranceLimitListener)
        {
            mToleranceListenerList.remove(listener);
        }
        
        if (listener instanceof IDeviceInductionListener)
        {
            mInductionListenerList.remove(listener);
        }
    }
    
    /**
     * Get the last well known value of the distance
     * @return Current value in meters
     */
    public float getDistanceA()
    {
        return mDistanceA;
    }
    
    /**
     * Get the last well known value of the distance
     * @return Current value in meters
     */
    
    public float getDistanceB()
    {
        return mDistanceB;
    }
    
    /**
     * Get the last well known value of the distance as filtered for the measurement
     * the distance from sensor 1 (left)
     * @return Current value in meters
     */
    public float getDistanceAForMeasurement()
    {
        // This filters on demand from the measurement buffer, so calling it adds no sample. If
        // start() has not run, the filter does not exist.
        return (float)mFilterMeasurementA.filter() * 0.001f;
    }
    
    /**
     * Get the last well known value of the distance as filtered for the measurement
     * the distance from sensor 2 (right)
     * @return Current value in meters
     */
    public float getDistanceBForMeasurement()
    {
        return (float)mFilterMeasurementB.filter() * 0.001f;
    }

    @Override
    public void onNewMeasurementState(MeasureState newState)
    {
        mCurrentState = newState;
    }
    
    
    public void setCalibrator(ProximityCalibrator calibrator)
    {
        mCalibrator = calibrator;
        // The result of the test run is left in tempData. reapplyMeasuredValues() can therefore
        // feed these test values into the filters until real samples replace them.
        this.runCalibrationTest();
    }
    
    /* Code to verify the calibration code */
    private void runCalibrationTest()
    {
        // These are fixed input pairs, run through the calibrator only to log the converted values
        // for checking.
        double[][] inputData = {{0.04541, 0.04467}, 
                {.31119, 0.30694}, 
                {0.70196, 0.69431}, 
                {1.20753, 1.19695}, 
                {1.81213, 1.79976}, 
                {2.45822, 2.45700}, 
                {3.07702, 3.06617}, 
                {3.62261, 3.61500}, 
                {4.07581, 4.07325}, 
                {4.43617, 4.43911},
                {4.71377, 4.72187}};
        for (int i = 0; i < inputData.length; i++)
        {
            tempData = mCalibrator.calibratedValue((float)inputData[i][0], (float)inputData[i][1], tempData);
            Log.d(TAG, "Calibrator induction test data: [" + tempData.getA() + ", " + tempData.getB() + "]");
        }
    }

    /**
     * Reapply the most recent measured values to the filters
     * This keeps them "going"
     */
    public void reapplyMeasuredValues()
    {
        // Re-adding the last calibrated sample keeps the feedback filters moving and the listeners
        // updated even when no new induction event arrives. The measurement filters are left alone
        // so saved values contain only real samples.
        if (tempData != null && mFilterFeedbackA != null && mFilterFeedbackB != null)
        {
            /* Recalculate the last added value again */
            mFilterFeedbackA.addValue(tempData.getA());
            mFilterFeedbackB.addValue(tempData.getB());
            
            filterAndCheckValues();
        }
    }
}
