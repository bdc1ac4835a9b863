package com.soltador.tksa11.measure;

import com.soltador.calculation.ShaftCalculation;
import com.soltador.calculation.calibration.AccelerometerCalibrator;
import com.soltador.calculation.calibration.ProximityCalibrator;
import com.soltador.calculation.calibration.Tksa11CalibrationData;
import com.soltador.objects.Machine;
import com.soltador.tksa11.MeasureActivity;
import com.soltador.tksa11.measure.fragment.HorizontalResultFragment;
import com.soltador.tksa11.measure.fragment.MeasurementControlFragment;
import com.soltador.tksa11.measure.fragment.MeasurementSelectionFragment;
import com.soltador.tksa11.measure.fragment.VerticalResultFragment;
import com.soltador.tksa11.objects.Tksa11MeasurementResult;
import com.soltador.tksa11.util.GlobalVariables;
import com.soltador.tksa11.viewer.MyGLSurfaceView;
import com.soltador.utilities.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives the measurement state machine, passes state changes to the helpers and views, and
 * forwards shaft calculation results to listeners.
 */
public class DeviceMeasureManager
{
    private static final String TAG = DeviceMeasureManager.class.getSimpleName();
    
    private MeasureState mCurrentState = MeasureState.NotMeasuring;

    /** Contains the listeners which should receive the state changes */
    private List<IMeasureStateListener> mMeasureStateListeners = new ArrayList<IMeasureStateListener>();
    /** Thread used to keep the filters updated */
    private UpdateFilterThread mUpdateFilterThread;
    /** The list of listeners who will receive calculation values */
    private List<ICalculationsListener> mCalculationListeners = new ArrayList<ICalculationsListener>();
    /** True if we are currently aligning the machines */
    private volatile boolean mLiveAlign;

    /** Helper class which processes the rotation events and provides roll and pitch information */
    private DeviceRotationHelper mDeviceRotationHelper = new DeviceRotationHelper();
    /** Helper class which processes the induction events */
    private DeviceInductionHelper mDeviceInductionHelper = new DeviceInductionHelper();
    
    /** Thread which updates the live values during alignment */
    private Thread mLiveAlignment;
    
    /** Calculatin class */
    private ShaftCalculation mShaftCalculation = new ShaftCalculation();
    
    /**
     * Initialize this object and all it's helpers
     */
    public void init(MeasureActivity activity, MyGLSurfaceView shaftViewer, MeasurementControlFragment controlsFragment, 
            MeasurementSelectionFragment selectionFragment, VerticalResultFragment vertFrag, 
            HorizontalResultFragment horiFrag)
    {
        /* Add listeners to current state changes */
        mDeviceInductionHelper.addListener(controlsFragment);
        mDeviceRotationHelper.addListener(controlsFragment);
        mDeviceRotationHelper.addListener(horiFrag);
        mDeviceRotationHelper.addListener(shaftViewer);
        /* Give the controls and selection fragment access to the measure manager */
        controlsFragment.setDeviceMeasureManager(this);
        selectionFragment.setDeviceMeasureManager(this);

        /* Add values to the calculation listeners array */
        mCalculationListeners.add(vertFrag);
        mCalculationListeners.add(horiFrag);
        mCalculationListeners.add(activity);
        mCalculationListeners.add(selectionFragment);
        
        mMeasureStateListeners.add(mDeviceRotationHelper);
        mMeasureStateListeners.add(mDeviceInductionHelper);
        mMeasureStateListeners.add(shaftViewer);
        
        /* Get the shaft calculations object ready */
        mShaftCalculation.init();
        
        /* Set DeviceMeasurementManager in the fragments */
        horiFrag.setDeviceMeasureManager(this);
        vertFrag.setDeviceMeasureManager(this);
    }
    
    /**
     * Add a new listener 
     * @param listener The object which should receive the state changes
     */
    public void addListener(IMeasureStateListener listener)
    {
        mMeasureStateListeners.add(listener);
    }
 
    /**
     * Perform big reset on a new measurement setup
     * Calibration data still exists, though.
     */
    public void setup()
    {
        Log.v(TAG, "Event setup");
        
        /* Check that we are in the correct state */
        switch (mCurrentState)
        {
        case NotMeasuring:
            /* OK */
            break;
            
        // Any other state is forced back to NotMeasuring first, so the next step always moves from
        // NotMeasuring to its next state.
        default:
            Log.w(TAG, "Unexpected state " + mCurrentState + " on event start");
            /* Go back to the no measurement state */
            this.setState(MeasureState.NotMeasuring);
            break;
        }
        
        /* Go to the next measure state */
        this.setState(mCurrentState.getNextState());
        
        /* Reset objects as necessary */
        mDeviceInductionHelper.start();
        mDeviceRotationHelper.start();
    }
    
    /**
     * Switches state automatically to next measurement state in line for measurement
     */
    public void start()
    {
        Log.v(TAG, "Event start");
        
        // Clearing this flag stops any running live alignment loop at its next pass.
        mLiveAlign = false;
        /* Reset objects as necessary */
        mDeviceInductionHelper.start();
        mDeviceRotationHelper.start();
        mShaftCalculation.restartMeasurement();
        
        /* Check that we are in the correct state */
        switch (mCurrentState)
        {
        case NotMeasuring:
        case Setup:
        case AlignHorizontal:
            /* Go to next state */
            this.setState(mCurrentState.getNextState());
            break;
            
        case AlignHorizontalCorrected:
        case Corrected:
            /* Start measuring from 9 O'clock */
            this.setState(MeasureState.MeasureNineOClockCorrected);
            break;
            
        case MeasurementDone:
            /* Start measuring from 9 O'clock (uncorrected) */
            this.setState(MeasureState.MeasureNineOClock);
            break;
            
        default:
            Log.w(TAG, "Unexpected state " + mCurrentState + " on event start");
            
            /* Go back to the no measurement state, then start measuring from 9 O'clock (uncorrected) */
            this.setState(MeasureState.NotMeasuring);
            // Going through NotMeasuring means listeners see a reset before measuring starts
            // again.
            this.setState(MeasureState.MeasureNineOClock);
            break;
        }
    }
    
    /**
     * When going back from pause, start the filter update thread
     */
    public void onResume()
    {
    	
    	// The guard prevents a second thread from starting. onPause() clears the reference, so the
    	// thread is recreated after each pause.
    	if(mUpdateFilterThread == null) {
        	Log.d(TAG, "Starting update thread");
        	mUpdateFilterThread = new UpdateFilterThread();
        	mUpdateFilterThread.setDaemon(true);
        	mUpdateFilterThread.start();
    	}
    }
    
    public void onPause()
    {
    	if(mUpdateFilterThread != null) {
        	Log.d(TAG, "Ending update thread");
        	// The thread stops only at the end of its current loop.
        	mUpdateFilterThread.setRunning(false);
        	mUpdateFilterThread = null;
        	
    	}
    }
    
    public void saveMeasuredValues()
    {
        Log.v(TAG, "Event saveMeasuredValues");
        
        // The filters run on their buffers. A NaN result is treated as no valid reading, and the
        // state does not advance.
        Double distanceA = (double) mDeviceInductionHelper.getDistanceAForMeasurement();
        Double distanceB = (double) mDeviceInductionHelper.getDistanceBForMeasurement();
        /* Check that we received valid data */
        if (distanceA.isNaN() || distanceB.isNaN())
        {
        	return;
        }

        mShaftCalculation.setValuesForSC(distanceA, distanceB, mDeviceRotationHelper.getMeasuredRoll());
        
        // The state advances only after the values are stored, so each saved reading belongs to
        // the state that was current when it was taken.
        this.setState(mCurrentState.getNextState());
        
        /* Broadcast all data once a measurement has been completed */
        if(mCurrentState == MeasureState.MeasurementDone || mCurrentState == MeasureState.Corrected) {
        	broadcastValues();
        }
    }
    
    /** In some "demo" situations we may want to override the roll */
    private static final double DEMO_ROLL_ANGLE = -1.5686296224594116;
    
    /**
     * Perform initial setting of the live values
     */
    public void setLiveValues()
    {
    	if(GlobalVariables.isDemoMode) {
    		// In demo mode the fixed roll replaces the sensor roll.
    		mShaftCalculation.setLiveValuesForS(mDeviceInductionHelper.getDistanceA(), mDeviceInductionHelper.getDistanceB(), DEMO_ROLL_ANGLE);
    	}
		else
		{
	    	mShaftCalculation.setLiveValuesForS(mDeviceInductionHelper.getDistanceA(), mDeviceInductionHelper.getDistanceB(), mDeviceRotationHelper.getMeasuredRoll());
		}

		// inform listeners of the live values
    	for (ICalculationsListener listener : mCalculationListeners)
        {
    		// This is called from the live alignment thread, so listeners receive these values off
    		// the UI thread.
    		listener.onLiveValue(mShaftCalculation.getHorizontalAngleLive(), mShaftCalculation.getHorizontalOffsetLive(), mShaftCalculation.getFrontFootMoveLive(), 
    				mShaftCalculation.getBackFootMoveLive(), mShaftCalculation.getVerticalAngleLive(), mShaftCalculation.getVerticalOffsetLive(), mShaftCalculation.getFrontFootShimsLive(), 
    				mShaftCalculation.getBackFootShimsLive(), mShaftCalculation.getHorizontalRatioLive(), mShaftCalculation.getVerticalRatioLive());
        }
    }
    
    /**
     * Broadcast new measurement values to all registered listeners
     */
    public void broadcastValues()
    {
    	Log.d(TAG, "Broadcasting values " + mShaftCalculation.getVerticalOffset() + " " + mShaftCalculation.getFrontFootShims() + " " + mShaftCalculation.getBackFootShims());
    	for (ICalculationsListener listener : mCalculationListeners)
        {
    		listener.onValue(mShaftCalculation.getHorizontalAngle(), mShaftCalculation.getHorizontalOffset(), 
    				mShaftCalculation.getFrontFootMove(), mShaftCalculation.getBackFootMove(), 
    				mShaftCalculation.getVerticalAngle(), mShaftCalculation.getVerticalOffset(), 
    				mShaftCalculation.getFrontFootShims(),
    				mShaftCalculation.getBackFootShims(), mShaftCalculation.getHorizontalRatio(),
    				mShaftCalculation.getVerticalRatio());
        }
    }

    public void startVerticalAlignment()
    {
        Log.v(TAG, "Event startVerticalAlignment");

        /* Check that we are in the correct state */
        switch (mCurrentState)
        {
        case MeasurementDone:
            /* Start aligning */
            this.setState(MeasureState.AlignVertical);
            break;
            
        case Corrected:
            /* Start aligning */
            this.setState(MeasureState.AlignVerticalCorrected);
            break;
            
        // The state is moved through MeasurementDone so that listeners see a consistent sequence
        // before AlignVertical.
        default:
            Log.w(TAG, "Unexpected state " + mCurrentState + " on event startVerticalAlignment");
            /* Try to handle correctly */
            this.setState(MeasureState.MeasurementDone);
            this.setState(MeasureState.AlignVertical);
            break;
        }
    }
    
    /**
     * Start aligning the horizontal values
     */
    public void startHorizontalAlignment()
    {
        Log.v(TAG, "Event startHorizontalAlignment");
        
        /* Check that we are in the correct state */
        switch (mCurrentState)
        {
        case AlignVertical:
        case AlignVerticalCorrected:
            /* All is fine */
            break;
            
        default:
            Log.w(TAG, "Unexpected state " + mCurrentState + " on event startHorizontalAlignment");
            /* We can try to continue */
            this.setState(MeasureState.AlignVertical);
            break;
            
        }
        
        // From AlignVertical or AlignVerticalCorrected this goes to whatever state follows it in
        // MeasureState.
        setState(mCurrentState.getNextState());

        /* Start thread which updates live values */
        mLiveAlignment = new Thread()
        {
            @Override
            public void run()
            {
                super.run();
                /* Loop until we are told to stop */
                while (mLiveAlign)
                {
                	setLiveValues();
                	
                    /* Be sure to give other threads a chance at getting
                     * CPU time once per cycle 
                     */
                    try
                    {
                        /* About 10 Hz */
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                
                Log.d(TAG, "Done aligning");
            }
            
        };
        mLiveAlignment.setDaemon(true);

        /* Start live alignment */
        mLiveAlign = true;
        mLiveAlignment.start();
    }
    
    /**
     * Live alignment done, signalling to thread it should stop
     */
    public void liveAlignmentDone()
    {
        mLiveAlign = false;
    }
    
    public DeviceInductionHelper getDeviceInductionHelper()
    {
        return mDeviceInductionHelper;
    }

    public DeviceRotationHelper getDeviceRotationHelper()
    {
        return mDeviceRotationHelper;
    }
    
    /*
     * Set calibration data
     */
    public void setCalibrationData(Tksa11CalibrationData calibrationData)
    {
        Log.d(TAG, "Received new calibration data");
        
        /* Create instance of the calibrator for induction events */
        mDeviceInductionHelper.setCalibrator(new ProximityCalibrator(calibrationData.getAlignmentData()));
        /* Create instance of the calibrator for accelerometer events */
        mDeviceRotationHelper.setCalibrator(new AccelerometerCalibrator(calibrationData.getAccelerometerData()));
    }
    
    
    /**
     * Get the measurement result that we have produced
     * @return The measurements from this meassurement
     */
    public Tksa11MeasurementResult getMeasurementResult()
    {
        Tksa11MeasurementResult result = new Tksa11MeasurementResult();
        result.setHorizontalAngle(mShaftCalculation.getHorizontalAngle());
        result.setHorizontalOffset(mShaftCalculation.getHorizontalOffset());
        result.setVerticalAngle(mShaftCalculation.getVerticalAngle());
        result.setVerticalOffset(mShaftCalculation.getVerticalOffset());
        return result;
    }
    
    /**
     * Apply the machine specific distances as set up
     * @param machine The amachine the measurements were performed on
     */
    public void applyMachineDistances(Machine machine)
    {
    	double distCToM = machine.getLengthCToM();
    	// The distances add up along the machine. For example, lengths of 100, 200 and 300 give
    	// 100, 300 and 600, each measured from the first point.
    	double distCToF1 = distCToM + machine.getLengthMToF1(); 
    	double distCToF2 = distCToF1 + machine.getLengthF1ToF2();
    	mShaftCalculation.setLDMOfs(distCToM, distCToF1, distCToF2);
    }

    /**
     * Get the current measurement state
     * @return The current measurement state
     */
    public MeasureState getCurrentState()
    {
        return mCurrentState;
    }

    /**
     * Set the current measurement state to a specific value
     * @param newState
     */
    public void setState(MeasureState newState)
    {
        Log.i(TAG, mCurrentState + " -> " + newState);
        
        mCurrentState = newState;
        
        /* Update all listeners about state changes */
        for (IMeasureStateListener listener : mMeasureStateListeners)
        {
            // Listeners are called on the caller's thread, in the order they were registered.
            listener.onNewMeasurementState(mCurrentState);
        }
    }
    
    /**
     * Get the shaft calculation object 
     * @return an instance of the shaft calculation helper	
     */
    public ShaftCalculation getShaftCalculation() {
    	return this.mShaftCalculation;
    }
    
    private class UpdateFilterThread extends Thread
    {
    	private long frameTime = 16; // 60 Hz
    	private long startTime;
    	private long sleepTime;
    	private volatile boolean mRunning = true;
    	
    	@Override
    	public void run() {
    		while (mRunning) {
    			startTime = System.currentTimeMillis();
    			// Apply the most recent measured values to the filters
    			mDeviceRotationHelper.reapplyMeasuredValues();
    			mDeviceInductionHelper.reapplyMeasuredValues();
    			
    			// Calculate the longest time we can "sleep" so that we still process a new frame every frameTime (ms)
    			sleepTime = frameTime - ((System.currentTimeMillis() - startTime));
    			
    			// Only sleep if positive, if we are slow this can be zero ( (System.currentTimeMillis() - startTime) > frameTime )
    			if(sleepTime > 0) {
    				try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
    			}
    		}
    	}
    	
    	public void setRunning(boolean running) {
    		mRunning = running;
    	}
    }
}
