/*
 * Services a state uses from the machine that runs it: a timer that states queue and remove,
 * Android RemoteCallbackList groups for each listener kind (with accelerometer listeners kept per
 * device type), the Android Context, and onNextState for switching states.
 */
package com.soltador.common.service.state;

import android.content.Context;
import android.os.RemoteCallbackList;

import com.soltador.common.service.DeviceType;
import com.soltador.common.service.IAccelerometerListener;
import com.soltador.common.service.IBatteryListener;
import com.soltador.common.service.IConnectionListener;
import com.soltador.common.service.IInductionListener;
import com.soltador.common.service.IPhotoDiodeListener;

public interface ISensorServiceStateMachine {
	public void removeTimer();

	public void queueTimer(long timeMs);

	public RemoteCallbackList<IInductionListener> getInductionListeners();

	public RemoteCallbackList<IPhotoDiodeListener> getPhotodiodeListeners();

	public RemoteCallbackList<IAccelerometerListener> getAccelerometerListeners(DeviceType deviceType);

	public RemoteCallbackList<IBatteryListener> getBatteryListeners();

	public RemoteCallbackList<IConnectionListener> getConnectionListeners();

	public Context getContext();

	/**
	 * The states shown always pass a freshly built state here. DemoConnectingState can also pass
	 * null for some demo requests.
	 */
	public void onNextState(ISensorServiceState state);
}
