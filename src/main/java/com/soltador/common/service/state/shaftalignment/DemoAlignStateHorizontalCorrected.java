/*
 * Corrected horizontal alignment demo. All four reading values are 2.540, so start and end
 * readings match. The end angle is 180°, and 5000 is passed as the last argument as in the
 * uncorrected variant. DemoConnectingState starts it at +π, the same as its end angle. Entering
 * queues a 100 ms timer, and exiting removes it.
 */
package com.soltador.common.service.state.shaftalignment;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.state.DemoCalibrationState;
import com.soltador.common.service.state.ISensorServiceStateMachine;

public class DemoAlignStateHorizontalCorrected extends DemoCalibrationState {

	private static final String TAG = DemoAlignStateHorizontalCorrected.class.getSimpleName();
	private static final int UPDATE_INTERVAL_MS = 100;
	private static final float FROM_A = +2.540f;
	private static final float FROM_B = +2.540f;
	private static final float TO_A = +2.540f;
	private static final float TO_B = +2.540f;
	private static final double TO_ANGLE = Math.toRadians(180);

	public DemoAlignStateHorizontalCorrected(ISensorServiceStateMachine machine, MeasuringUnit movable, double fromAngle) {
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
