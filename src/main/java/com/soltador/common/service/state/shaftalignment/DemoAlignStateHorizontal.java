/*
 * Demo horizontal alignment. It passes DemoCalibrationState start values 2.040 and 2.130 and end
 * values 2.4945 and 2.445 for the two readings, plus an end angle of 180°, and 5000 where the
 * clock-position demos pass 2000. When entered from DemoConnectingState, the angle runs from -π to
 * π. Entering queues a 100 ms timer, and exiting removes it.
 */
package com.soltador.common.service.state.shaftalignment;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.state.DemoCalibrationState;
import com.soltador.common.service.state.ISensorServiceStateMachine;

public class DemoAlignStateHorizontal extends DemoCalibrationState {

	private static final String TAG = DemoAlignStateHorizontal.class.getSimpleName();
	private static final int UPDATE_INTERVAL_MS = 100;
	private static final float FROM_A = +2.040f;
	private static final float FROM_B = +2.130f;
	private static final float TO_A = +2.4945f;
	private static final float TO_B = +2.445f;
	private static final double TO_ANGLE = Math.toRadians(180);

	public DemoAlignStateHorizontal(ISensorServiceStateMachine machine, MeasuringUnit movable, double fromAngle) {
		super(machine, TAG, movable, FROM_A, TO_A, FROM_B, TO_B, fromAngle, TO_ANGLE, 5000);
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
