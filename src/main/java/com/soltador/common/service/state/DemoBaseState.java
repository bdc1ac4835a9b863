/*
 * Shared base for demo states. It keeps its own reference to the state machine, which
 * setStateMachine can replace, and the demo unit. A connect request for a different unit goes
 * straight to the next state without disconnecting anything. A disconnect request goes to
 * IdleState, and calibration requests do nothing.
 */
package com.soltador.common.service.state;

import com.soltador.common.measuringunit.BleMeasuringUnit;
import com.soltador.common.measuringunit.Demo;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.utilities.Log;

/**
 * Creates a default implementation for most of the methods needed by demo
 * states.
 */
public abstract class DemoBaseState extends BaseState implements ISensorServiceState {

    /**
     * getStateMachine returns this field. BaseState's send methods use the reference passed to its
     * constructor, and the two differ only after setStateMachine is called.
     */
    private ISensorServiceStateMachine mStateMachine;
    private MeasuringUnit mMovable;

    public DemoBaseState(ISensorServiceStateMachine stateMachine, String tag, MeasuringUnit movable) {

        super(stateMachine, tag);
        mStateMachine = stateMachine;
        mMovable = movable;
    }

    @Override
    protected ISensorServiceStateMachine getStateMachine() {

        return mStateMachine;
    }

    protected void setStateMachine(ISensorServiceStateMachine stateMachine) {

        mStateMachine = stateMachine;
    }

    @Override
    public void onConnectRequest(MeasuringUnit aMeasuringUnit) {

        Log.v(getTag(), "onConnectRequest()");
        if (aMeasuringUnit == null) {
            return;
        }

        // This is a reference comparison, unlike the equals check in the BLE states. An equal but
        // distinct unit object still starts a new connecting state.
        if (mMovable == aMeasuringUnit) {
            return;
        }

        // Same dispatch by runtime type as in ConnectedState and ConnectingState, but no unit is
        // disconnected before the transition.
        BaseState nextState;
        if (aMeasuringUnit instanceof Demo) {
            nextState = new DemoConnectingState(getStateMachine(), aMeasuringUnit);
        } else if (aMeasuringUnit instanceof BleMeasuringUnit) {
            nextState = new ConnectingState(getStateMachine(), (BleMeasuringUnit) aMeasuringUnit);
        } else {
            Log.w(getTag(), "Unknown MeasuringUnit subclass");
            nextState = new IdleState(getStateMachine());
        }

        getStateMachine().onNextState(nextState);
    }

    @Override
    public void onDisconnectRequest() {

        IdleState state = new IdleState(getStateMachine());
        getStateMachine().onNextState(state);
    }

    /**
     * Return the demo as a {@link MeasuringUnit}
     */
    protected MeasuringUnit getMovable() {

        return mMovable;
    }

    /**
     * Empty, so calibration requests get no calibration data in demo states unless a subclass
     * overrides this.
     */
    @Override
    public void onCalibrationDataRequest() {

    }
}
