/*
 * Corrected nine o'clock demo. Both readings are 2.540 at start and end, and the angle goes from
 * the given start to 0, with 2000 as the last argument. DemoConnectingState passes 0 as the start,
 * so the angle stays fixed. Entering queues a 100 ms timer, and exiting removes it.
 */
package com.soltador.common.service.state.shaftalignment;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.state.DemoCalibrationState;
import com.soltador.common.service.state.ISensorServiceStateMachine;

public class DemoNineStateCorrected extends DemoCalibrationState {

	private static final String TAG = DemoNineStateCorrected.class.getSimpleName();

	private static final float A = 2.540f;
	private static final float B = 2.540f;
	private static final int UPDATE_INTERVAL_MS = 100;
	private static final double TO_ANGLE = 0;

	public DemoNineStateCorrected(ISensorServiceStateMachine machine, MeasuringUnit movable, double fromAngle) {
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
