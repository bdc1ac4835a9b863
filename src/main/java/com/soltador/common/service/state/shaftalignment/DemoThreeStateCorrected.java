/*
 * Corrected three o'clock demo. Both readings are held at 2.540, and the angle runs to 180° with
 * 2000 as the last argument. DemoConnectingState starts it at -π, so the angle spans 2π. Entering
 * queues a 100 ms timer, and exiting removes it.
 */
package com.soltador.common.service.state.shaftalignment;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.state.DemoCalibrationState;
import com.soltador.common.service.state.ISensorServiceStateMachine;

public class DemoThreeStateCorrected extends DemoCalibrationState {
	private static final String TAG = DemoThreeStateCorrected.class.getSimpleName();
	private static final float A = 2.540f;
	private static final float B = 2.540f;
	private static final int UPDATE_INTERVAL_MS = 100;
	private static final double TO_ANGLE = Math.toRadians(180);

	public DemoThreeStateCorrected(ISensorServiceStateMachine machine, MeasuringUnit movable, double fromAngle) {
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
