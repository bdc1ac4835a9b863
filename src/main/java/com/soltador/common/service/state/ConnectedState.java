/*
 * Keeps one connected BleMeasuringUnit and forwards its listener callbacks to remote listeners
 * through the broadcast methods inherited from BaseState. On entry it reports CONNECTED, sends
 * calibration data, registers as the unit's listener and at once replays the unit's current state.
 * If that state is not a connected one, the state machine moves to ReconnectState. Connect and
 * disconnect requests first call disconnect() and then give the state machine a new state.
 * onExitState unregisters the listener and sets the unit reference to null, so every method that
 * uses mMovable relies on running before exit.
 */
package com.soltador.common.service.state;

import com.soltador.common.measuringunit.BleMeasuringUnit;
import com.soltador.common.measuringunit.Demo;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.DeviceType;
import com.soltador.common.service.SensorState;
import com.soltador.utilities.Log;

/**
 * <p/>
 * Connected state means that the measuring units are connected. In this state a BleMeasuringUnit will be measuring, i.e. it will send
 * measuring values via the RPC when values have arrived. It will also handle connection errors, when the connection is lost,
 * by entering the ReconnectState.
 */

public class ConnectedState extends BaseState implements BleMeasuringUnit.MeasuringUnitListener {

    private static final String TAG = ConnectedState.class.getSimpleName();

    /**
     * The unit this state owns from construction until onExitState, which sets it to null.
     */
    private BleMeasuringUnit mMovable;

    public ConnectedState(ISensorServiceStateMachine aStateMachine, BleMeasuringUnit aMovable) {
        super(aStateMachine, TAG);
        Log.e(TAG, "ConnectedState()");
        mMovable = aMovable;
    }

    @Override
    public void onEnterState() {

        Log.e(TAG, "onEnterState()");

        sendSensorState(SensorState.CONNECTED);
        sendCalibrationData(DeviceType.MOVABLE, mMovable);

        mMovable.registerListener(this);
        // Registration comes before this replay, so a state the unit reached earlier is still
        // checked by onStateChange. Any state outside the four accepted ones requests
        // ReconnectState at once.
        onStateChange(mMovable, mMovable.getState());
    }

    @Override
    public void onExitState() {

        Log.e(TAG, "onExitState()");

        mMovable.unregisterListener(this);
        mMovable = null;
    }

    @Override
    public void onConnectRequest(MeasuringUnit aUnit) {

        Log.v(TAG, "onConnectRequest()");

        if (aUnit == null) {
            return;
        }

        // equals is called on mMovable. A request for the unit that is already connected is
        // ignored, with no transition and no disconnect.
        if (mMovable.equals(aUnit)) {
            Log.i(TAG, "Got redundant connect request");
            return;
        }

        // Unregisters and disconnects the current unit before the next state is built, so the old
        // unit no longer calls back into this state.
        disconnect();

        BaseState nextState;
        // The next state follows the unit's runtime type: a Demo goes to DemoConnectingState, a
        // BleMeasuringUnit to a new ConnectingState, and any other MeasuringUnit to IdleState.
        if (aUnit instanceof Demo) {
            nextState = new DemoConnectingState(getStateMachine(), aUnit);
        } else if (aUnit instanceof BleMeasuringUnit) {
            nextState = new ConnectingState(getStateMachine(), (BleMeasuringUnit) aUnit);
        } else {
            nextState = new IdleState(getStateMachine());
        }

        getStateMachine().onNextState(nextState);
    }

    @Override
    public void onDisconnectRequest() {

        Log.v(TAG, "onDisconnectRequest()");

        disconnect();

        IdleState state = new IdleState(getStateMachine());
        getStateMachine().onNextState(state);
    }

    @Override
    public void onCalibrationDataRequest() {

        sendCalibrationData(DeviceType.MOVABLE, mMovable);
    }

    @Override
    public void onControlLaser(MeasuringUnit aMeasuringUnit, boolean aOn) {
        // Unlike the BaseState version, this calls getName() on aMeasuringUnit before the
        // instanceof check, so a null unit throws here instead of being skipped.
        Log.d(TAG, "onControlLaser(" + aMeasuringUnit.getName() + ", " + aOn + ")");
        if (aMeasuringUnit instanceof BleMeasuringUnit) {
            ((BleMeasuringUnit) aMeasuringUnit).controlMeasuring(aOn);
        }
    }

    @Override
    public void onStateChange(BleMeasuringUnit aUnit, BleMeasuringUnit.State aState) {

        Log.i(TAG, "onStateChange(" + aUnit.getSerialNo() + ", " + aState + ")");

        // Four states count as still connected: CONNECTED, MEASURING, CONTROL_EXTERNAL_POWER and
        // READ_CHARGING_STATUS. Any other state, for example ERROR, is treated as a lost
        // connection.
        if (BleMeasuringUnit.State.CONNECTED != aState
                && BleMeasuringUnit.State.MEASURING != aState
                && BleMeasuringUnit.State.CONTROL_EXTERNAL_POWER != aState
                && BleMeasuringUnit.State.READ_CHARGING_STATUS != aState) {
            // Connection lost, trying to reconnect
            ReconnectState nextState = new ReconnectState(getStateMachine(), mMovable);
            // ReconnectState gets mMovable, not aUnit. Calls made from onEnterState pass mMovable
            // anyway.
            getStateMachine().onNextState(nextState);
        }
    }

    @Override
    public void onBatteryUpdate(BleMeasuringUnit aUnit, int aLevel) {

        // Battery, charging and accelerometer updates are tagged with the reporting unit's own
        // device type. Induction updates carry no device type.
        sendBatteryUpdate(aUnit.getDeviceType(), aLevel);
    }

    @Override
    public void onChargingUpdate(BleMeasuringUnit aUnit, boolean aIsCharging) {

        sendChargingUpdate(aUnit.getDeviceType(), aIsCharging);
    }

    @Override
    public void onAccelerometerUpdate(BleMeasuringUnit aUnit, double aPitchAngle, double aRollAngle, double aHeadingAngle) {

        sendAccelerometerUpdate(aUnit.getDeviceType(), aPitchAngle, aRollAngle, aHeadingAngle);
    }

    @Override
    public void onInductionUpdate(BleMeasuringUnit aUnit, double aXOffset, boolean aXChanging, double aYOffset, boolean aYChanging) {

        Log.v(TAG, "onInductionUpdate()");

        sendInductiveUpdate(aXOffset, aXChanging, aYOffset, aYChanging);
    }

    @Override
    public void onTimer() {

        // Nothing to do here
    }

    @Override
    public void onDemoEvent(int aEvent) {

        // Nothing to do here
    }

    @Override
    public void storeCache(BleMeasuringUnit aUnit) {
        // Only logs. Unlike ConnectingState, this state writes nothing to the device cache.
        Log.d(TAG, "storeCache(" + aUnit.getLogName() + ")  [This is just a log call, doesn't act on the call here]");
    }

    /**
     *  To be sure that the movable is disconnected
     */
    private void disconnect() {

        // The listener is removed before disconnect(). Any state change caused by the disconnect
        // is then not routed into onStateChange, which would otherwise request a ReconnectState.
        mMovable.unregisterListener(this);
        mMovable.disconnect();

        try {
            // Blocks the calling thread for 100 ms after the disconnect, before the caller picks
            // the next state. An interrupt only prints the stack trace, and the method then
            // returns normally.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
