/*
 * Callbacks that each sensor service state answers: client requests (connect, disconnect,
 * calibration data, laser control, demo events), enter and exit hooks, and timer ticks.
 */
package com.soltador.common.service.state;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.SensorState;

public interface ISensorServiceState {
	public SensorState getCurrentState();

	public void onConnectRequest(MeasuringUnit mu);

	public void onDisconnectRequest();

	public void onCalibrationDataRequest();

	public void onControlLaser(MeasuringUnit mu, boolean laserOn);

	public void onDemoEvent(int demoEvent);

	public void onEnterState();

	public void onExitState();

	public void onTimer();
}
