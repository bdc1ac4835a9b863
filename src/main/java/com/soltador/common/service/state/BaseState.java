package com.soltador.common.service.state;

import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.soltador.common.measuringunit.BleMeasuringUnit;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.DeviceType;
import com.soltador.common.service.IAccelerometerListener;
import com.soltador.common.service.IBatteryListener;
import com.soltador.common.service.IConnectionListener;
import com.soltador.common.service.IInductionListener;
import com.soltador.common.service.SensorState;
import com.soltador.utilities.Log;

/**
 * Defines a service state that will act as a base class for all measuring
 * states.
 */
public abstract class BaseState implements ISensorServiceState {

    /**
     * Tag for logging
     */
    private final String mTag;

    /**
     * Handle sending hardware events caused by receiving updates from the
     * service
     */
    private final ISensorServiceStateMachine mStateMachine;

    /**
     * Remember this state's current state value.
     */
    private SensorState mSensorState = SensorState.IDLE;

    /**
     * Answer of shouldThrowExceptionForDebugging.
     */
    private static final boolean THROW_EXCEPTION_FOR_DEBUGGING = false;

    private static final boolean DEBUG_LOGGING = true;

    /**
     * The tag is used both as the log tag and as this state's toString value.
     */
    public BaseState(ISensorServiceStateMachine stateMachine, String tag) {
        mStateMachine = stateMachine;
        mTag = tag;
    }

    protected ISensorServiceStateMachine getStateMachine() {
        return mStateMachine;
    }

    protected String getTag() {
        return mTag;
    }

    @Override
    public void onEnterState() throws UnexpectedMethodCallException {
        Log.v(mTag, "onEnterState() not implemented in state " + mTag);
    }

    @Override
    public void onExitState() {
        Log.v(mTag, "onExitState() not implemented in state " + mTag);
    }

    @Override
    public void onConnectRequest(MeasuringUnit aMeasuringUnit) {
        Log.v(mTag, "onConnectRequest() not implemented in state " + mTag);
    }

    @Override
    public void onDisconnectRequest() {
        Log.v(mTag, "onDisconnectRequest() not implemented in state " + mTag);
    }

    @Override
    public void onCalibrationDataRequest() {
        Log.v(mTag, "onCalibrationDataRequest() not implemented in state " + mTag);
    }

    @Override
    public void onTimer() {
        Log.v(mTag, "onTimer() not implemented in state " + mTag);
    }

    @Override
    public void onDemoEvent(int aEvent) {
        Log.v(mTag, "onDemoEvent() not implemented in state " + mTag);
    }

    /**
     * @param aMeasuringUnit A BleMeasuringUnit
     * @param aOn            true if the laser should be on otherwise false
     */
    @Override
    public void onControlLaser(MeasuringUnit aMeasuringUnit, boolean aOn) {
        Log.d(mTag, "onControlLaser");
        if (aMeasuringUnit instanceof BleMeasuringUnit) {
            ((BleMeasuringUnit) aMeasuringUnit).controlMeasuring(aOn);
        }
    }

    @Override
    public String toString() {
        return mTag;
    }

    /**
     * Send the RPC to all the listeners about the state's name.
     *
     * @param aSensorState State to be notified
     */
    protected void sendSensorState(SensorState aSensorState) {

        // The value is stored before broadcasting, so getCurrentState reports it even when no
        // listener is registered or a callback fails.
        mSensorState = aSensorState;
        RemoteCallbackList<IConnectionListener> listeners = mStateMachine.getConnectionListeners();
        // beginBroadcast must be paired with finishBroadcast below; only one broadcast may run on
        // a RemoteCallbackList at a time, so a missing finish makes the next beginBroadcast throw.
        final int N = listeners.beginBroadcast();
        // Walks indices from N-1 down to 0; with no registered listeners N is 0 and the loop body
        // never runs.
        for (int i = N; i > 0; ) {
            i--;
            try {
                listeners.getBroadcastItem(i).onConnectionStatus(aSensorState);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // dead listeners. So just ignore!
            }
        }
        listeners.finishBroadcast();
    }

    /**
     * Tells every connection listener about the calibration data of the given unit; a
     * RemoteException from one listener does not stop delivery to the rest.
     */
    protected void sendCalibrationData(DeviceType aDevice, MeasuringUnit aMeasuringUnit) {

        RemoteCallbackList<IConnectionListener> listeners = mStateMachine.getConnectionListeners();
        final int N = listeners.beginBroadcast();
        for (int i = N; i > 0; ) {
            i--;
            try {
                listeners.getBroadcastItem(i).onCalibrationData(aDevice, aMeasuringUnit);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // dead listeners. So just ignore!
            }
        }
        listeners.finishBroadcast();
    }

    protected void sendAccelerometerUpdate(DeviceType aDevice, double aPitchAngle, double aRollAngle,
                                           double aHeadingAngle) {

        // Listeners are looked up per device, so only clients registered for aDevice receive the
        // angles.
        RemoteCallbackList<IAccelerometerListener> listeners = mStateMachine.getAccelerometerListeners(aDevice);
        final int N = listeners.beginBroadcast();
        Log.v(mTag, "sendAccelerometerUpdate" + '(' + aDevice + ", " + aPitchAngle + ", " + aRollAngle + ", "
                + aHeadingAngle + ')');
        for (int i = N; i > 0; ) {
            i--;
            try {
                listeners.getBroadcastItem(i).onAccelerometerValue(aPitchAngle, aRollAngle, aHeadingAngle);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // dead listeners. So just ignore!
            }
        }
        listeners.finishBroadcast();
    }

    /**
     * Inductive values carry no device type and go to the single induction listener list.
     */
    protected void sendInductiveUpdate(double aXOffset, boolean aXChanging, double aYOffset, boolean aYChanging) {

        Log.v(mTag, "sendInductiveUpdate" + '(' + aXOffset + ", " + aXChanging + ", " + aYOffset + ", " + aYChanging + ')');
        RemoteCallbackList<IInductionListener> listeners = mStateMachine.getInductionListeners();
        final int N = listeners.beginBroadcast();
        for (int i = N; i > 0; ) {
            i--;
            try {
                listeners.getBroadcastItem(i).onInductionValue(aXOffset, aXChanging, aYOffset, aYChanging);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // dead listeners. So just ignore!
            }
        }
        listeners.finishBroadcast();
    }

    /**
     * Battery level and charging status share the battery listener list, so one client sees both
     * kinds of update.
     */
    protected void sendBatteryUpdate(DeviceType aDevice, int aBatteryLevel) {

        Log.v(mTag, "sendBatteryUpdate" + '(' + aDevice + ", " + aBatteryLevel + ')');
        RemoteCallbackList<IBatteryListener> listeners = mStateMachine.getBatteryListeners();
        final int n = listeners.beginBroadcast();
        for (int i = n; i > 0; ) {
            i--;
            try {
                listeners.getBroadcastItem(i).onBatteryLevel(aDevice, aBatteryLevel);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // dead listeners. So just ignore!
            }
        }
        listeners.finishBroadcast();
    }

    protected void sendChargingUpdate(DeviceType aDevice, boolean aIsCharging) {

        Log.v(mTag, "sendChargingUpdate" + '(' + aDevice + ", " + aIsCharging + ')');
        RemoteCallbackList<IBatteryListener> listeners = mStateMachine.getBatteryListeners();
        final int n = listeners.beginBroadcast();
        for (int i = n; i > 0; ) {
            i--;
            try {
                listeners.getBroadcastItem(i).onChargingStatus(aDevice, aIsCharging);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // dead listeners. So just ignore!
            }
        }
        listeners.finishBroadcast();
    }

    @Override
    public SensorState getCurrentState() {
        return mSensorState;
    }

    /**
     * Subclasses may override this to get a different answer; the base always returns false.
     */
    protected boolean shouldThrowExceptionForDebugging() {
        return THROW_EXCEPTION_FOR_DEBUGGING;
    }
}
