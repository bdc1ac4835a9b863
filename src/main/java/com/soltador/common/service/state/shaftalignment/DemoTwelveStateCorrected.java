/*
 * Corrected twelve o'clock demo. Both readings are fixed at 2.540, and the angle goes to 90° with
 * 2000 as the last argument. Started from DemoConnectingState at -π/2, it covers a span of π.
 * Entering queues a 100 ms timer, and exiting removes it.
 */
package com.soltador.common.service.state.shaftalignment;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.state.DemoCalibrationState;
import com.soltador.common.service.state.ISensorServiceStateMachine;

public class DemoTwelveStateCorrected extends DemoCalibrationState {

	private static final String TAG = DemoTwelveStateCorrected.class.getSimpleName();

	private static final float A = 2.540f;
	private static final float B = 2.540f;
	private static final int UPDATE_INTERVAL_MS = 100;
	private static final double TO_ANGLE = Math.toRadians(90);

	public DemoTwelveStateCorrected(ISensorServiceStateMachine machine, MeasuringUnit movable, double fromAngle) {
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
