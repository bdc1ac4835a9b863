/*
 * Simulates connecting a demo measuring unit. On entry it reports CONNECTING and queues a 500 ms
 * timer. When the timer fires, onTimer picks the next demo state from the last demo request stored
 * by onDemoEvent, which defaults to the twelve o'clock demo, and hands it to the state machine.
 * onExitState loads fixed calibration bytes into the movable unit, then reports CONNECTED, that
 * calibration data, no charging and a battery value of 50. Demo requests that arrive before the
 * timer fires only change which state follows, except the idle request, which switches at once.
 */
package com.soltador.common.service.state;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.DeviceType;
import com.soltador.common.service.SensorService;
import com.soltador.common.service.SensorState;
import com.soltador.common.service.state.shaftalignment.DemoAlignStateHorizontal;
import com.soltador.common.service.state.shaftalignment.DemoAlignStateHorizontalCorrected;
import com.soltador.common.service.state.shaftalignment.DemoNineState;
import com.soltador.common.service.state.shaftalignment.DemoNineStateCorrected;
import com.soltador.common.service.state.shaftalignment.DemoThreeState;
import com.soltador.common.service.state.shaftalignment.DemoThreeStateCorrected;
import com.soltador.common.service.state.shaftalignment.DemoTwelveState;
import com.soltador.common.service.state.shaftalignment.DemoTwelveStateCorrected;
import com.soltador.utilities.Log;

public class DemoConnectingState extends DemoBaseState {

	private static final String TAG = DemoConnectingState.class.getSimpleName();
	/**
	 * Calibration bytes loaded into the movable unit in onExitState. This class only hands the
	 * array over and never reads or changes it.
	 */
	private static final byte CALIBRATION_DATA_MOVABLE[] = new byte[] { (byte) 0x01, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0xc1, (byte) 0xf2, (byte) 0xa5, (byte) 0x19, (byte) 0xc6, (byte) 0xf3, (byte) 0xa5,
			(byte) 0x19, (byte) 0xff, (byte) 0xff, (byte) 0x7f, (byte) 0xbf, (byte) 0x86, (byte) 0x01, (byte) 0x43,
			(byte) 0xbb, (byte) 0x86, (byte) 0x01, (byte) 0x43, (byte) 0xbb, (byte) 0x86, (byte) 0x01, (byte) 0x43,
			(byte) 0xbb, (byte) 0x86, (byte) 0x01, (byte) 0x43, (byte) 0xbb, (byte) 0xff, (byte) 0xff, (byte) 0x7f,
			(byte) 0x3f, (byte) 0x00, (byte) 0x00, (byte) 0x40, (byte) 0xbb, (byte) 0xff, (byte) 0xff, (byte) 0x7f,
			(byte) 0x3f, (byte) 0x86, (byte) 0x01, (byte) 0x43, (byte) 0xbb, (byte) 0xff, (byte) 0xff, (byte) 0x7f,
			(byte) 0xbf, (byte) 0x56, (byte) 0xac, (byte) 0x55, (byte) 0xbb, (byte) 0x86, (byte) 0x01, (byte) 0x43,
			(byte) 0xbb, (byte) 0x86, (byte) 0x01, (byte) 0x43, (byte) 0xbb, (byte) 0x86, (byte) 0x01, (byte) 0x43,
			(byte) 0xbb, (byte) 0xff, (byte) 0xff, (byte) 0x7f, (byte) 0x3f, (byte) 0x86, (byte) 0x01, (byte) 0x43,
			(byte) 0xbb, (byte) 0xff, (byte) 0xff, (byte) 0x7f, (byte) 0xbf, (byte) 0x86, (byte) 0x01, (byte) 0x43,
			(byte) 0xbb, (byte) 0x2b, (byte) 0xf3, (byte) 0xa5, (byte) 0x19, (byte) 0xb0, (byte) 0xfe, (byte) 0xff,
			(byte) 0x3e, (byte) 0x00, (byte) 0x00, (byte) 0x80, (byte) 0x3f, (byte) 0xac, (byte) 0xff, (byte) 0xbf,
			(byte) 0x3f, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x40, (byte) 0xd6, (byte) 0xff, (byte) 0x1f,
			(byte) 0x40, (byte) 0x00, (byte) 0x00, (byte) 0x40, (byte) 0x40, (byte) 0xd6, (byte) 0xff, (byte) 0x5f,
			(byte) 0x40, (byte) 0xd6, (byte) 0xff, (byte) 0x7f, (byte) 0x40, (byte) 0xd6, (byte) 0xff, (byte) 0x8f,
			(byte) 0x40, (byte) 0xeb, (byte) 0xff, (byte) 0x9f, (byte) 0x40, (byte) 0x00, (byte) 0x00, (byte) 0xb0,
			(byte) 0x40, (byte) 0x81, (byte) 0x72, (byte) 0x29, (byte) 0x3d, (byte) 0xad, (byte) 0x22, (byte) 0x94,
			(byte) 0x3e, (byte) 0x49, (byte) 0xde, (byte) 0x28, (byte) 0x3f, (byte) 0x26, (byte) 0x3f, (byte) 0x92,
			(byte) 0x3f, (byte) 0x52, (byte) 0x82, (byte) 0xdd, (byte) 0x3f, (byte) 0x32, (byte) 0xc2, (byte) 0x17,
			(byte) 0x40, (byte) 0xa9, (byte) 0xa3, (byte) 0x3f, (byte) 0x40, (byte) 0x19, (byte) 0x5b, (byte) 0x63,
			(byte) 0x40, (byte) 0xcb, (byte) 0xaa, (byte) 0x80, (byte) 0x40, (byte) 0xe7, (byte) 0xbd, (byte) 0x8c,
			(byte) 0x40, (byte) 0xd4, (byte) 0x24, (byte) 0x96, (byte) 0x40, (byte) 0x31, (byte) 0x62, (byte) 0xd0,
			(byte) 0x3d, (byte) 0xbd, (byte) 0xc8, (byte) 0xbf, (byte) 0x3e, (byte) 0xdd, (byte) 0x45, (byte) 0x45,
			(byte) 0x3f, (byte) 0xaa, (byte) 0xb2, (byte) 0xa3, (byte) 0x3f, (byte) 0x96, (byte) 0x24, (byte) 0xf1,
			(byte) 0x3f, (byte) 0x90, (byte) 0xae, (byte) 0x21, (byte) 0x40, (byte) 0xa9, (byte) 0xb3, (byte) 0x48,
			(byte) 0x40, (byte) 0x07, (byte) 0xee, (byte) 0x6a, (byte) 0x40, (byte) 0x72, (byte) 0x89, (byte) 0x83,
			(byte) 0x40, (byte) 0x13, (byte) 0xba, (byte) 0x8e, (byte) 0x40, (byte) 0xd2, (byte) 0x45, (byte) 0x97,
			(byte) 0x40 };
	/**
	 * The demo unit this state connects. It is kept here as well as in DemoBaseState so that
	 * onTimer can pass it to whichever demo state comes next.
	 */
	private MeasuringUnit mMovable;

	// Demo event code; starts with the twelve o'clock demo
	private int nextEvent = SensorService.DEMO_REQUEST_12_O_CLOCK_FOUND;

	/**
	 * Every demo state that onTimer builds receives this same unit instance.
	 */
	public DemoConnectingState(ISensorServiceStateMachine machine, MeasuringUnit movable) {
		super(machine, TAG, movable);
		Log.d(TAG, "DemoConnectingState()");
		mMovable = movable;
	}

	@Override
	public void onEnterState() {
		Log.d(TAG, "onEnterState()");
		sendSensorState(SensorState.CONNECTING);

		// This is the only timer the state queues. Because onTimer reads nextEvent only when the
		// timer fires, any demo request received within these 500 ms decides the following state.
		getStateMachine().queueTimer(500);
	}

	@Override
	public void onExitState() {
		Log.d(TAG, "onExitState()");
		// Cancels the connect timer in case the state is left before it fired, for example through
		// an immediate idle request in onDemoEvent.
		getStateMachine().removeTimer();

		// The bytes are set before the unit is passed to sendCalibrationData below, so the unit
		// already holds them when it is reported.
		mMovable.setCalibrationData(CALIBRATION_DATA_MOVABLE);

		sendSensorState(SensorState.CONNECTED);

		sendCalibrationData(DeviceType.MOVABLE, mMovable);
		// Fixed simulated power values for the movable device only: not charging, and a battery
		// value of 50.
		sendChargingUpdate(DeviceType.MOVABLE, false);
		sendBatteryUpdate(DeviceType.MOVABLE, 50);
	}

	@Override
	public void onTimer() {
		BaseState nextState = null;

		// The vertical-align and rotation requests leave nextState null, which is still passed to
		// the machine; start, connecting and any unlisted request fall back to idle.
		switch (nextEvent) {
		case SensorService.DEMO_REQUEST_IDLE:
			nextState = new IdleState(getStateMachine());
			break;

		case SensorService.DEMO_REQUEST_9_O_CLOCK_FOUND:
			nextState = new DemoNineState(getStateMachine(), mMovable, 0);
			break;

		// Each start angle here pairs with the end angle fixed in the target class. Twelve o'clock
		// goes from -π/2 to 90° (π/2), three o'clock from -π to 180° (π), and nine o'clock from 0
		// to 0.
		case SensorService.DEMO_REQUEST_12_O_CLOCK_FOUND:
			nextState = new DemoTwelveState(getStateMachine(), mMovable, -Math.PI / 2.0);
			break;

		case SensorService.DEMO_REQUEST_3_O_CLOCK_FOUND:
			nextState = new DemoThreeState(getStateMachine(), mMovable, -Math.PI);
			break;

		case SensorService.DEMO_REQUEST_9_O_CLOCK_CORRECTED:
			nextState = new DemoNineStateCorrected(getStateMachine(), mMovable, 0);
			break;

		case SensorService.DEMO_REQUEST_12_O_CLOCK_CORRECTED:
			nextState = new DemoTwelveStateCorrected(getStateMachine(), mMovable, -Math.PI / 2.0);
			break;

		case SensorService.DEMO_REQUEST_3_O_CLOCK_CORRECTED:
			nextState = new DemoThreeStateCorrected(getStateMachine(), mMovable, -Math.PI);
			break;

		case SensorService.DEMO_REQUEST_ALIGN_VERTICAL:
		case SensorService.DEMO_REQUEST_ALIGN_VERTICAL_CORRECTED:
		case SensorService.DEMO_REQUEST_ALIGN_VERTICAL_ROTATION:
		case SensorService.DEMO_REQUEST_ALIGN_HORIZONTAL_ROTATION:
		case SensorService.DEMO_REQUEST_ALIGN_HORIZONTAL_NINE:
			// No next state
			break;

		// The horizontal demo starts at -π and ends at its fixed 180°, a full 2π span. The
		// corrected variant below starts at +π, so its start and end angles are equal.
		case SensorService.DEMO_REQUEST_ALIGN_HORIZONTAL:
			nextState = new DemoAlignStateHorizontal(getStateMachine(), mMovable, -Math.PI);
			break;

		case SensorService.DEMO_REQUEST_ALIGN_HORIZONTAL_CORRECTED:
			nextState = new DemoAlignStateHorizontalCorrected(getStateMachine(), mMovable, +Math.PI);
			break;

		default:
			nextState = new IdleState(getStateMachine());
			break;
		}

		// The chosen state, even a null one, is handed over only when a machine is present.
		ISensorServiceStateMachine machine = getStateMachine();
		if (null != machine) {
			machine.onNextState(nextState);
		}
	}

	@Override
	public void onDemoEvent(int demoEvent) {

		// The idle request moves to idle at once instead of waiting for the timer, yet it is still
		// stored below.
		if (demoEvent == SensorService.DEMO_REQUEST_IDLE) {
			BaseState state = new IdleState(getStateMachine());
			getStateMachine().onNextState(state);
		}

		// Any value is accepted here. Codes with no listed case reach the default branch in
		// onTimer and lead to idle.
		nextEvent = demoEvent;
	}

	/**
	 * Laser requests are ignored while the demo is connecting.
	 */
	@Override
	public void onControlLaser(MeasuringUnit measuringUnit, boolean laserOn) {
		// Do nothing
	}

}
