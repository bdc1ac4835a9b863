/*
 * Three o'clock demo. The fixed readings 2.040 and 2.130, the same start values as the horizontal
 * demo, are used at both ends, and the angle runs to 180° with 2000 as the last argument. From
 * DemoConnectingState it starts at -π. The log tag is the literal "ThreeState" rather than the
 * class name.
 */
package com.soltador.common.service.state.shaftalignment;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.state.DemoCalibrationState;
import com.soltador.common.service.state.ISensorServiceStateMachine;

public class DemoThreeState extends DemoCalibrationState {

	private static final String TAG = "ThreeState";
	private static final float A = 2.040f;
	private static final float B = 2.130f;
	private static final int UPDATE_INTERVAL_MS = 100;
	private static final double TO_ANGLE = Math.toRadians(180);

	public DemoThreeState(ISensorServiceStateMachine machine, MeasuringUnit movable, double fromAngle) {
		super(machine, TAG, movable, A, A, B, B, fromAngle, TO_ANGLE, 2000);
	}

	@Override
	public void onEnterState() {
		getStateMachine().queueTimer(UPDATE_INTERVAL_MS);
	}

	@Override
	public void onExitState() {
		getStateMachine().removeTimer();
	}
}
