/*
 * Waits and then retries a BLE connection. On entry it reports IDLE, queues a one-second timer,
 * and disconnects the unit unless it is connected, measuring or under external power control. When
 * the timer fires it moves to a new ConnectingState for the same unit. A connect request for that
 * same unit is ignored; one for any other unit disconnects the current one and branches on unit
 * type as IdleState does. onExitState cancels the timer and clears the unit reference.
 */
package com.soltador.common.service.state;

import com.soltador.common.measuringunit.BleMeasuringUnit;
import com.soltador.common.measuringunit.Demo;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.SensorState;
import com.soltador.utilities.Log;

public class ReconnectState extends BaseState {

	private static final String TAG = ReconnectState.class.getSimpleName();

	private static final int RETRY_TIME_MS = 1000;

	private BleMeasuringUnit mMovable;

	public ReconnectState(ISensorServiceStateMachine machine, BleMeasuringUnit unit) {
		super(machine, TAG);
		mMovable = unit;
	}

	@Override
	public void onEnterState() {
		sendSensorState(SensorState.IDLE);

		getStateMachine().queueTimer(RETRY_TIME_MS);

		// A unit in one of the three connected-like states is left alone. Any other state is
		// disconnected before the retry.
		if (!isConnected(mMovable.getState())) {
			mMovable.disconnect();
		}
	}

	@Override
	public void onExitState() {
		getStateMachine().removeTimer();

		mMovable = null;
	}

	@Override
	public void onTimer() {
		Log.v(TAG, "onTimer()");

		// This needs mMovable, which onExitState sets to null, so the timer must not fire after
		// exit; the removeTimer call there cancels it.
		BaseState nextState = new ConnectingState(getStateMachine(), mMovable);
		getStateMachine().onNextState(nextState);
	}

	@Override
	public void onConnectRequest(MeasuringUnit mu) {
		// A null request does not match the current unit. The current unit is then disconnected,
		// the null fails both instanceof tests, and the state moves to idle with a warning.
		if (mMovable.equals(mu)) {
			Log.i(TAG, "Got redundant connect request");
			return;
		}
		
		// The old unit is disconnected before the new connecting state is built, so only one unit
		// is being handled at a time.
		mMovable.disconnect();

		BaseState nextState;

		if (mu instanceof Demo) {
			nextState = new DemoConnectingState(getStateMachine(), mu);
		} else if (mu instanceof BleMeasuringUnit) {
			nextState = new ConnectingState(getStateMachine(), (BleMeasuringUnit) mu);
		} else {
			Log.w(TAG, "Unknown MeasuringUnit subclass");
			nextState = new IdleState(getStateMachine());
		}

		getStateMachine().onNextState(nextState);
	}

	@Override
	public void onDisconnectRequest() {
		// Left blank on purpose
	}

	@Override
	public void onControlLaser(MeasuringUnit measuringUnit, boolean laserOn) {
		// Left blank on purpose
	}

	@Override
	public void onDemoEvent(int demoEvent) {
		// Left blank on purpose
	}

	/**
	 * CONNECTED, MEASURING and CONTROL_EXTERNAL_POWER count as connected; every other
	 * BleMeasuringUnit state does not.
	 */
	private boolean isConnected(BleMeasuringUnit.State state) {
		return (state == BleMeasuringUnit.State.CONNECTED) || (state == BleMeasuringUnit.State.MEASURING)
				|| (state == BleMeasuringUnit.State.CONTROL_EXTERNAL_POWER);
	}

}
