/*
 * A concrete state whose own code makes exiting and laser control do nothing. Every other callback
 * comes from BaseState.
 */
package com.soltador.common.service.state;

import com.soltador.common.measuringunit.MeasuringUnit;

public class UninitializedState extends BaseState {
	
	private static final String TAG = UninitializedState.class.getSimpleName();
	
	public UninitializedState(ISensorServiceStateMachine machine) {
		super(machine, TAG);
	}

	@Override
	public void onExitState() {
		// Left blank on purpose
	}

	@Override
	public void onControlLaser(MeasuringUnit measuringUnit, boolean laserOn) {
		// Left blank on purpose
	}
}
