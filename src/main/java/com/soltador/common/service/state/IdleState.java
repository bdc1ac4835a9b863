/*
 * Resting state that reports IDLE on entry and acts only on connect requests. It picks the
 * connecting state by unit type: demo units go to DemoConnectingState, BLE units to
 * ConnectingState, and any other unit to a fresh IdleState. A null request is dropped; timer,
 * disconnect, calibration, laser and demo calls do nothing.
 */
package com.soltador.common.service.state;

import com.soltador.common.measuringunit.BleMeasuringUnit;
import com.soltador.common.measuringunit.Demo;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.SensorState;
import com.soltador.utilities.Log;

public class IdleState extends BaseState {

	private static final String TAG = IdleState.class.getSimpleName();

	public IdleState(ISensorServiceStateMachine machine) {
		super(machine, TAG);
	}

	@Override
	public void onEnterState() {
		Log.e(TAG, "onEnterState()");
		sendSensorState(SensorState.IDLE);
	}

	@Override
	public void onExitState() {
		Log.e(TAG, "onExitState()");
	}

	@Override
	public void onTimer() {
		// not used
	}

	@Override
	public void onConnectRequest(MeasuringUnit mu) {
		Log.e(TAG, "onConnectRequest()");

		// A null unit causes no state change and no further logging.
		if (null == mu) {
			return;
		}

		BaseState nextState;

		// Demo is tested before BleMeasuringUnit, so a unit matching both types takes the demo
		// path.
		if (mu instanceof Demo) {
			nextState = new DemoConnectingState(getStateMachine(), mu);
		} else if (mu instanceof BleMeasuringUnit) {
			nextState = new ConnectingState(getStateMachine(), (BleMeasuringUnit) mu);
		} else {
			Log.w(TAG, "Unknown MeasuringUnit subclass");
			// An unknown unit type still causes a transition, into a new IdleState that reports
			// IDLE again on entry.
			nextState = new IdleState(getStateMachine());
		}

		getStateMachine().onNextState(nextState);
	}

	@Override
	public void onDisconnectRequest() {
		// Left blank on purpose
	}

	@Override
	public void onCalibrationDataRequest() {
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
}
