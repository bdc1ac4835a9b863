/*
 * Drives one BleMeasuringUnit from connect() to a connected state, with a timeout. onEnterState
 * records the start time, reports CONNECTING, registers as the unit's listener, then calls connect
 * and queues the timer. onStateChange hands the unit to ConnectedState once it reports a connected
 * state, or to ReconnectState on ERROR. onTimer moves to ReconnectState if neither happens first.
 * onExitState removes the timer, unregisters and clears the unit, and logs the elapsed time. Units
 * passed to storeCache are gathered into a set and saved through ParcelCacheHelper.
 */
package com.soltador.common.service.state;

import com.soltador.calculation.calibration.ParcelCacheHelper;
import com.soltador.common.measuringunit.BleMeasuringUnit;
import com.soltador.common.measuringunit.Demo;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.SensorState;
import com.soltador.utilities.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * In the ConnectingState BleMeasuringUnits will be bluetooth connected.
 * <p/>
 * When this is state is entered the BleMeasuringUnits will connect to the
 * measuringUnits. If the BleMeasuringUnits aren't successfully
 * connected within the TIMEOUT_MS range the state will time out and
 * enter the ReconnectState.
 */

public class ConnectingState extends BaseState implements BleMeasuringUnit.MeasuringUnitListener {

    private static final String TAG = ConnectingState.class.getSimpleName();
    private static final int TIMEOUT_MS = 15000;

    private BleMeasuringUnit mMovable;
    /**
     * An internal progress marker, changed only through setState. It is used for logging and does
     * not decide the next state.
     */
    State mState = State.UNINITIALIZED;
    /**
     * Whether mMovable's last known state counts as connected. onStateChange reads it on every
     * callback.
     */
    private boolean mMovableIsConnected;
    private long mTime;

    //Data for the cache
    private ParcelCacheHelper<MeasuringUnit> mCacheHelper;
    /**
     * Units passed to storeCache while in this state. The whole set is saved on each call.
     */
    private Set<MeasuringUnit> mDeviceCache;

    enum State {
        UNINITIALIZED, CONNECTING, CONNECTED, DISCONNECTED;
    }

    public ConnectingState(ISensorServiceStateMachine aStateMachine,
                           BleMeasuringUnit aMovableMeasuringUnit) {

        super(aStateMachine, TAG);

        mDeviceCache = new HashSet<>();
        mCacheHelper = new ParcelCacheHelper<>();
        mMovable = aMovableMeasuringUnit;
    }

    @Override
    public void onEnterState() {

        Log.e(TAG, "onEnterState()");

        // Start time for the elapsed-time log line in onExitState.
        mTime = System.currentTimeMillis();

        sendSensorState(SensorState.CONNECTING);
        setState(State.CONNECTING);

        // Registering before connect() means state changes caused by the connect are received. The
        // check below only sets the flag; a transition still waits for the next onStateChange
        // callback.
        mMovable.registerListener(this);
        mMovableIsConnected = isConnected(mMovable.getState());
        mMovable.connect(getStateMachine().getContext());

        // If no transition happens within 15000 ms, onTimer requests ReconnectState. onExitState
        // calls removeTimer, so leaving this state first cancels that path.
        getStateMachine().queueTimer(TIMEOUT_MS);
        Log.i(TAG, "Connecting to " + getStringSafely(mMovable.getSerialNo()));
    }

    @Override
    public void onExitState() {

        Log.e(TAG, "onExitState()");

        getStateMachine().removeTimer();

        mMovable.unregisterListener(this);
        mMovable = null;

        // mTime comes from onEnterState. For example, entering at 1000 and exiting at 3500 logs
        // 2500 ms.
        long diff = System.currentTimeMillis() - mTime;
        Log.i(TAG, "It took " + diff + " ms to connect and setup device");
    }

    @Override
    public void onTimer() {

        Log.v(TAG, "onTimer()");

        Log.w(TAG, "The state timed out, trying to reconnect");
        // The same unit is handed to ReconnectState; nothing is disconnected here.
        ReconnectState nextState = new ReconnectState(getStateMachine(), mMovable);
        getStateMachine().onNextState(nextState);
    }

    @Override
    public void onDisconnectRequest() {

        Log.v(TAG, "onDisconnectRequest()");

        disconnect();

        IdleState state = new IdleState(getStateMachine());
        getStateMachine().onNextState(state);
    }

    protected void setState(State aState) {

        // Logs and assigns only when the value changes. Repeated calls with the same value do
        // nothing.
        if (mState != aState) {
            Log.i(TAG, mState + " -> " + aState);
            mState = aState;
        }
    }

    @Override
    public void onConnectRequest(MeasuringUnit aUnit) {

        if (aUnit == null) {
            return;
        }

        // A request for the unit already being connected leaves the attempt and its timer running.
        if (mMovable.equals(aUnit)) {
            Log.i(TAG, "Got redundant connect request");
            return;
        }

        Log.i(TAG, "Got new units to connect to " + getStringSafely(aUnit.getSerialNo()));

        // Besides unregistering and disconnecting, this sets the internal marker to DISCONNECTED
        // before the next state is built.
        disconnect();

        BaseState nextState;
        if (aUnit instanceof Demo) {
            nextState = new DemoConnectingState(getStateMachine(), aUnit);
        } else if (aUnit instanceof BleMeasuringUnit) {
            nextState = new ConnectingState(getStateMachine(), (BleMeasuringUnit) aUnit);
        } else {
            Log.w(TAG, "Unknown MeasuringUnit subclass");
            nextState = new IdleState(getStateMachine());
        }

        getStateMachine().onNextState(nextState);
    }

    /**
     * To be sure that the movable is disconnected
     */
    private void disconnect() {

        mMovable.unregisterListener(this);
        mMovable.disconnect();

        setState(State.DISCONNECTED);
    }

    /**
     * @param aState The state to be checked
     * @return Returns true if the supplied state is some kind of connected
     * state
     */
    private boolean isConnected(BleMeasuringUnit.State aState) {
        // READ_CHARGING_STATUS is not in this list, although ConnectedState accepts it. A unit
        // that reports only that state here does not move on to ConnectedState.
        return aState == BleMeasuringUnit.State.CONNECTED ||
                aState == BleMeasuringUnit.State.MEASURING ||
                aState == BleMeasuringUnit.State.CONTROL_EXTERNAL_POWER;
    }

    @Override
    public void onStateChange(BleMeasuringUnit aUnit, BleMeasuringUnit.State aState) {

        // Only callbacks from mMovable change the flag. Callbacks from other units reach the
        // checks below with the flag's previous value.
        if (aUnit.equals(mMovable)) {
            mMovableIsConnected = isConnected(aState);
        }

        // Example: a MEASURING callback from mMovable sets the flag, marks the state CONNECTED and
        // hands mMovable to a new ConnectedState.
        if (mMovableIsConnected) {
            setState(State.CONNECTED);
            ConnectedState nextState = new ConnectedState(getStateMachine(), mMovable);
            getStateMachine().onNextState(nextState);
        }
        // An ERROR from any reporting unit, not only mMovable, leads to ReconnectState with
        // mMovable.
        if (BleMeasuringUnit.State.ERROR == aState) {
            Log.w(TAG, "Unit " + getStringSafely(aUnit.getSerialNo()) + " had an error, trying to reconnect");
            ReconnectState nextState = new ReconnectState(getStateMachine(), mMovable);
            getStateMachine().onNextState(nextState);
        }
    }

    @Override
    public void onDemoEvent(int aEvent) {
        // Nothing to do here
    }

    @Override
    public void onBatteryUpdate(BleMeasuringUnit aUnit, int aLevel) {
        // Nothing to do here
    }

    @Override
    public void onChargingUpdate(BleMeasuringUnit aUnit, boolean aIsCharging) {
        // Nothing to do here
    }

    @Override
    public void onAccelerometerUpdate(BleMeasuringUnit aUnit, double aPitchAngle, double aRollAngle, double aHeadingAngle) {
        // Nothing to do here
    }

    @Override
    public void onInductionUpdate(BleMeasuringUnit aUnit, double aXOffset, boolean aXChanging, double aYOffset, boolean aYChanging) {
        // Nothing to do here
    }

    /**
     *
     * @param aUnit The unit to store into cache
     */
    @Override
    public void storeCache(BleMeasuringUnit aUnit) {

        Log.d(TAG, "storeCache(" + aUnit.getLogName() + ")  [Here we actually update the device cache]");
        // Removing before adding replaces a stored element that equals aUnit with the new
        // instance. HashSet.add keeps the existing element when an equal one is already present.
        if(mDeviceCache.contains(aUnit))
            mDeviceCache.remove(aUnit);
        mDeviceCache.add(aUnit);

        // Saves the whole set, not just aUnit, using the state machine's Context.
        mCacheHelper.storeCache(getStateMachine().getContext(), mDeviceCache);
    }

    private static String getStringSafely(String aString) {

        // String concatenation would print "null" for a missing serial number; an empty string is
        // logged instead.
        if (aString == null) {
            return "";
        } else {
            return aString;
        }
    }
}
