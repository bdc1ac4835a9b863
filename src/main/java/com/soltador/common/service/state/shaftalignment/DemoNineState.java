/*
 * Nine o'clock demo. The same readings, 2.905 and 2.730, are passed as both start and end values,
 * with an end angle of 0 and 2000 as the last argument. DemoConnectingState starts it at 0, so the
 * angle does not change either. Entering queues a 100 ms timer, and exiting removes it.
 */
package com.soltador.common.service.state.shaftalignment;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.state.DemoCalibrationState;
import com.soltador.common.service.state.ISensorServiceStateMachine;

public class DemoNineState extends DemoCalibrationState {

	private static final String TAG = DemoNineState.class.getSimpleName();

	private static final float A = 2.905f;
	private static final float B = 2.730f;
	private static final int UPDATE_INTERVAL_MS = 100;
	private static final double TO_ANGLE = 0;

	public DemoNineState(ISensorServiceStateMachine machine, MeasuringUnit movable, double fromAngle) {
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
