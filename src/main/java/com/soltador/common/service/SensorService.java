/*
 * Runs a bound, sticky Android service through which clients connect measuring units, switch
 * lasers, send demo events and register listeners for connection, accelerometer, photodiode,
 * battery and induction updates. Each binder call only packs its arguments into a Message and
 * posts it to a Handler on a background HandlerThread, so handleMessage does the work one message
 * at a time on that thread. Listener registrations go into RemoteCallbackLists, while connect,
 * disconnect, calibration, timer, laser and demo requests are forwarded to the current
 * ISensorServiceState. States reach the listener lists, the Context and a delayed timer through
 * the inner StateMachine, which also swaps the current state by exiting the old one and entering
 * the new one. onCreate creates the Handler that every binder call and timer posts to, then moves
 * from the uninitialized state to the idle state.
 */
package com.soltador.common.service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.state.ISensorServiceState;
import com.soltador.common.service.state.ISensorServiceStateMachine;
import com.soltador.common.service.state.IdleState;
import com.soltador.common.service.state.UninitializedState;
import com.soltador.utilities.Log;

/**
 * Implements Handler.Callback so the service itself handles every message posted to mHandler; the
 * binder, the bundles and the state machine are inner classes that read the service's fields
 * directly.
 */
public class SensorService extends Service implements
		Handler.Callback {

	private static final String TAG = SensorService.class.getSimpleName();

	/**
	 * Message.what codes posted to mHandler and dispatched in handleMessage; they only need to
	 * differ from each other and share no meaning with the DEMO_REQUEST values, so
	 * HANDLER_ON_DEMO_EVENT being 23 like DEMO_REQUEST_BRT_FOUND causes no clash, because the demo
	 * value travels in msg.obj.
	 */
	private static final int HANDLER_REGISTER_CONNECTION_LISTENER = 0;
	private static final int HANDLER_UNREGISTER_CONNECTION_LISTENER = 1;
	private static final int HANDLER_REGISTER_MOVABLE_ACCELEROMETER_LISTENER = 2;
	private static final int HANDLER_UNREGISTER_MOVABLE_ACCELEROMETER_LISTENER = 3;
	private static final int HANDLER_REGISTER_STATIONARY_ACCELEROMETER_LISTENER = 4;
	private static final int HANDLER_UNREGISTER_STATIONARY_ACCELEROMETER_LISTENER = 5;
	private static final int HANDLER_REGISTER_PHOTO_DIODE_LISTENER = 6;
	private static final int HANDLER_UNREGISTER_PHOTO_DIODE_LISTENER = 7;
	private static final int HANDLER_REGISTER_BATTERY_LISTENER = 8;
	private static final int HANDLER_UNREGISTER_BATTERY_LISTENER = 9;
	private static final int HANDLER_REGISTER_INDUCTION_LISTENER = 10;
	private static final int HANDLER_UNREGISTER_INDUCTION_LISTENER = 11;
	private static final int HANDLER_CONNECT = 12;
	private static final int HANDLER_DISCONNECT = 13;
	private static final int HANDLER_GET_CALIBRATION_DATA = 14;
	/**
	 * The only code posted with a delay, by StateMachine.queueTimer; removeTimer drops every
	 * pending message with this code at once.
	 */
	private static final int HANDLER_TIMER = 15;
	private static final int HANDLER_ON_DEMO_EVENT = 23;
	private static final int HANDLER_CONTROL_LASER = 24;

	/**
	 * Demo event codes that clients pass to onDemoEvent and that are forwarded unchanged to the
	 * current state. Values run 0 to 15 and 20 to 41, with 16 to 19 unassigned; a new code also
	 * needs a case in resolveDemoEventName or it is logged as unknown.
	 */
	public static final int DEMO_REQUEST_IDLE = 0;
	public static final int DEMO_REQUEST_START = 1;
	public static final int DEMO_REQUEST_9_O_CLOCK_FOUND = 2;
	public static final int DEMO_REQUEST_12_O_CLOCK_FOUND = 3;
	public static final int DEMO_REQUEST_3_O_CLOCK_FOUND = 4;
	public static final int DEMO_REQUEST_9_O_CLOCK_CORRECTED = 5;
	public static final int DEMO_REQUEST_12_O_CLOCK_CORRECTED = 6;
	public static final int DEMO_REQUEST_3_O_CLOCK_CORRECTED = 7;
	public static final int DEMO_REQUEST_ALIGN_VERTICAL = 8;
	/**
	 * Corrected vertical
	 */
	public static final int DEMO_REQUEST_ALIGN_VERTICAL_CORRECTED = 9;
	public static final int DEMO_REQUEST_CONNECTING = 10;
	public static final int DEMO_REQUEST_ALIGN_HORIZONTAL = 11;
	public static final int DEMO_REQUEST_ALIGN_HORIZONTAL_CORRECTED = 12;
	public static final int DEMO_REQUEST_ALIGN_VERTICAL_ROTATION = 13;
	public static final int DEMO_REQUEST_ALIGN_HORIZONTAL_ROTATION = 14;
	public static final int DEMO_REQUEST_ALIGN_HORIZONTAL_NINE = 15;

	public static final int DEMO_REQUEST_FLL_FOUND = 20;
	public static final int DEMO_REQUEST_FLT_FOUND = 21;
	public static final int DEMO_REQUEST_BRL_FOUND = 22;
	public static final int DEMO_REQUEST_BRT_FOUND = 23;
	public static final int DEMO_REQUEST_FRL_FOUND = 24;
	public static final int DEMO_REQUEST_FRT_FOUND = 25;
	public static final int DEMO_REQUEST_BLL_FOUND = 26;
	public static final int DEMO_REQUEST_BLT_FOUND = 27;
	public static final int DEMO_REQUEST_FLL_CORRECTED = 28;
	public static final int DEMO_REQUEST_FLT_CORRECTED = 29;
	public static final int DEMO_REQUEST_BRL_CORRECTED = 30;
	public static final int DEMO_REQUEST_BRT_CORRECTED = 31;
	public static final int DEMO_REQUEST_FRL_CORRECTED = 32;
	public static final int DEMO_REQUEST_FRT_CORRECTED = 33;
	public static final int DEMO_REQUEST_BLL_CORRECTED = 34;
	public static final int DEMO_REQUEST_BLT_CORRECTED = 35;
	public static final int DEMO_REQUEST_ALIGN_AXIS_A = 36;
	public static final int DEMO_REQUEST_ALIGN_AXIS_B = 37;
	public static final int DEMO_REQUEST_ALIGN_ROTATE_TO_NINETY = 38;
	public static final int DEMO_REQUEST_ALIGN_ROTATE_TO_ONE_EIGHTY = 39;
	public static final int DEMO_REQUEST_ALIGN_SHIM_VERTICAL = 40;
	public static final int DEMO_REQUEST_6_O_CLOCK_FOUND = 41;

	/**
	 * One callback list per listener kind; accelerometer listeners are split by device type so the
	 * states can reach the movable and the stationary unit's listeners separately through
	 * getAccelerometerListeners.
	 */
	private RemoteCallbackList<IAccelerometerListener> mMovableAccelerometerListeners;
	private RemoteCallbackList<IAccelerometerListener> mStationaryAccelerometerListeners;
	private RemoteCallbackList<IPhotoDiodeListener> mPhotodiodeListeners;
	private RemoteCallbackList<IConnectionListener> mConnectionListeners;
	private RemoteCallbackList<IBatteryListener> mBatteryListeners;
	private RemoteCallbackList<IInductionListener> mInductionListeners;
	private SensorServiceBinder mSensorServiceBinder;
	/**
	 * mStateMachine is the one callback object handed to every state; mCurrentState receives all
	 * requests and is replaced only through StateMachine.onNextState.
	 */
	private StateMachine mStateMachine;
	private ISensorServiceState mCurrentState;
	/**
	 * Handler on the background HandlerThread's Looper; it is null until onCreate, so the binder
	 * methods and the timer methods depend on onCreate having run.
	 */
	private Handler mHandler;

	/**
	 * Carries both units of a connect call in the single msg.obj slot of a Message for
	 * HANDLER_CONNECT.
	 */
	private class ConnectBundle {

		private MeasuringUnit mMovable;
		private MeasuringUnit mStationary;

		public ConnectBundle(MeasuringUnit movable, MeasuringUnit stationary) {
			mMovable = movable;
			mStationary = stationary;
		}

		public MeasuringUnit getMovable() {
			return mMovable;
		}

		public MeasuringUnit getStationary() {
			return mStationary;
		}
	}

	/**
	 * Carries a device and its laser on/off flag through msg.obj for HANDLER_CONTROL_LASER, since
	 * a Message holds only one object.
	 */
	private class ControlLaserBundle {

		private MeasuringUnit mDevice;
		private boolean mOnOff;

		public ControlLaserBundle(MeasuringUnit device, boolean onOff) {
			mDevice = device;
			mOnOff = onOff;
		}

		public MeasuringUnit getDevice() {
			return mDevice;
		}

		public boolean getOnOff() {
			return mOnOff;
		}
	}

	private class ConnectionStatusBundle {
		private BluetoothGatt mGatt;
		private int mStatus;
		private int mNewState;

		public ConnectionStatusBundle(BluetoothGatt gatt, int status, int newState) {

			mGatt = gatt;
			mStatus = status;
			mNewState = newState;
		}

		public BluetoothGatt getGatt() {
			return mGatt;
		}

		public int getStatus() {
			return mStatus;
		}

		public int getNewState() {
			return mNewState;
		}
	}

	private class LeScanCallbackBundle {
		/**
		 * A reference to the remote device with which this Bluetooth device can
		 * communicate.
		 */
		private BluetoothDevice mDevice;
		/**
		 * The RSSI value for the remote device as reported by the Bluetooth
		 * hardware. 0 if no RSSI value is available.
		 */
		private int mRssi;
		/**
		 * The content of the advertisement record offered by the remote device.
		 */
		private byte[] mScanRecord;

		/**
		 * Creates an association between the remote device with which this
		 * Bluetooth device can communicate.
		 * 
		 * @param device
		 *            A reference to the remote device with which this Bluetooth
		 *            device can communicate.
		 * @param rssi
		 *            The RSSI value for the remote device as reported by the
		 *            Bluetooth hardware. 0 if no RSSI value is available.
		 * @param scanRecord
		 *            The content of the advertisement record offered by the
		 *            remote device.
		 */
		public LeScanCallbackBundle(BluetoothDevice device, int rssi, byte[] scanRecord) {
			mDevice = device;
			mRssi = rssi;
			mScanRecord = scanRecord;
		}

		/**
		 * Gets the reference to the remote device with which this Bluetooth
		 * device can communicate.
		 * 
		 * @return The reference to the remote device with which this Bluetooth
		 *         device can communicate.
		 */
		public BluetoothDevice getDevice() {
			return mDevice;
		}

		/**
		 * Sets the reference to the remote device with which this Bluetooth
		 * device can communicate.
		 * 
		 * @param device
		 *            The reference to the remote device with which this
		 *            Bluetooth device can communicate.
		 */
		public void setDevice(BluetoothDevice device) {
			this.mDevice = device;
		}

		/**
		 * Gets the RSSI value for the remote device as reported by the Bluetooth
		 * hardware. 0 if no RSSI value is available.
		 * 
		 * @return The RSSI value for the remote device as reported by the
		 *         Bluetooth hardware. 0 if no RSSI value is available.
		 */
		public int getRssi() {
			return mRssi;
		}

		/**
		 * Sets the RSSI value for the remote device as reported by the Bluetooth
		 * hardware. 0 if no RSSI value is available.
		 * 
		 * @param rssi
		 *            The RSSI value for the remote device as reported by the
		 *            Bluetooth hardware. 0 if no RSSI value is available.
		 */
		public void setRssi(int rssi) {
			this.mRssi = rssi;
		}

		/**
		 * Gets the content of the advertisement record offered by the remote
		 * device.
		 * 
		 * @return The content of the advertisement record offered by the remote
		 *         device.
		 */
		public byte[] getScanRecord() {
			return mScanRecord;
		}

		/**
		 * Sets the content of the advertisement record offered by the remote
		 * device.
		 * 
		 * @param scanRecord
		 *            The content of the advertisement record offered by the
		 *            remote device.
		 */
		public void setScanRecord(byte[] scanRecord) {
			this.mScanRecord = scanRecord;
		}

	}

	private class ReadWriteBundle {

		private BluetoothGatt mGatt;
		private BluetoothGattCharacteristic mCharacteristic;
		private int mStatus;

		public ReadWriteBundle(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
				int status) {

			mGatt = gatt;
			mCharacteristic = characteristic;
			mStatus = status;
		}

		public BluetoothGatt getGatt() {
			return mGatt;
		}

		public BluetoothGattCharacteristic getCharacteristic() {
			return mCharacteristic;
		}

		public int getStatus() {
			return mStatus;
		}

	}

	private class ReadWriteDescriptorBundle {
		/** GATT client. */
		private BluetoothGatt mGatt;
		/** Descriptor read/write. */
		private BluetoothGattDescriptor mDescriptor;
		/**
		 * GATT success:
		 * {@link android.bluetooth.BluetoothGatt#GATT_SUCCESS
		 * BluetoothGatt.GATT_SUCCESS} if the read/write operation was completed
		 * successfully.
		 */
		private int mStatus;

		/**
		 * Constructor.
		 * 
		 * @param gatt
		 *            GATT client.
		 * @param descriptor
		 *            Descriptor read/write.
		 * @param status
		 *            GATT success:
		 *            {@link android.bluetooth.BluetoothGatt#GATT_SUCCESS
		 *            BluetoothGatt.GATT_SUCCESS} if the read/write operation
		 *            was completed successfully.
		 */
		public ReadWriteDescriptorBundle(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
				int status) {
			this.mGatt = gatt;
			this.mDescriptor = descriptor;
			this.mStatus = status;
		}

		/**
		 * Gets the GATT client.
		 * 
		 * @return The GATT client.
		 */
		public BluetoothGatt getGatt() {
			return mGatt;
		}

		/**
		 * Sets GATT client.
		 * 
		 * @param gatt
		 *            GATT client.
		 */
		public void setGatt(BluetoothGatt gatt) {
			this.mGatt = gatt;
		}

		/**
		 * Gets the descriptor read/write.
		 * 
		 * @return The descriptor read/write.
		 */
		public BluetoothGattDescriptor getDescriptor() {
			return mDescriptor;
		}

		/**
		 * Sets the descriptor read/write.
		 * 
		 * @param descriptor
		 *            Descriptor read/write.
		 */
		public void setDescriptor(BluetoothGattDescriptor descriptor) {
			this.mDescriptor = descriptor;
		}

		/**
		 * Gets the GATT success:
		 * {@link android.bluetooth.BluetoothGatt#GATT_SUCCESS
		 * BluetoothGatt.GATT_SUCCESS} if the read/write operation was completed
		 * successfully.
		 * 
		 * @return The GATT success:
		 *         {@link android.bluetooth.BluetoothGatt#GATT_SUCCESS
		 *         BluetoothGatt.GATT_SUCCESS} if the read/write operation was
		 *         completed successfully.
		 */
		public int getStatus() {
			return mStatus;
		}

		/**
		 * Sets the GATT success:
		 * {@link android.bluetooth.BluetoothGatt#GATT_SUCCESS
		 * BluetoothGatt.GATT_SUCCESS} if the read/write operation was completed
		 * successfully.
		 * 
		 * @param status
		 *            GATT success:
		 *            {@link android.bluetooth.BluetoothGatt#GATT_SUCCESS
		 *            BluetoothGatt.GATT_SUCCESS} if the read/write operation
		 *            was completed successfully.
		 */
		public void setStatus(int status) {
			this.mStatus = status;
		}

	}

	/**
	 * Builds everything that needs no Looper: the state machine, the binder and the six listener
	 * lists. The current state starts as UninitializedState so that the first onNextState in
	 * onCreate has a state to exit.
	 */
	public SensorService() {

		Log.d(TAG, "SensorService()");
		mStateMachine = new StateMachine();
		mCurrentState = new UninitializedState(mStateMachine);
		mSensorServiceBinder = new SensorServiceBinder();
		mConnectionListeners = new RemoteCallbackList<IConnectionListener>();
		mMovableAccelerometerListeners = new RemoteCallbackList<IAccelerometerListener>();
		mStationaryAccelerometerListeners = new RemoteCallbackList<IAccelerometerListener>();
		mPhotodiodeListeners = new RemoteCallbackList<IPhotoDiodeListener>();
		mBatteryListeners = new RemoteCallbackList<IBatteryListener>();
		mInductionListeners = new RemoteCallbackList<IInductionListener>();
	}

	/**
	 * Every client gets the same binder instance whatever the Intent, so all clients share one
	 * message queue and one current state.
	 */
	@Override
	public IBinder onBind(Intent intent) {

		return mSensorServiceBinder;
	}

	/**
	 * START_STICKY asks the system to recreate the service after it is killed while started; the
	 * intent, flags and start id are not used.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		return START_STICKY;
	}

	@Override
	public void onCreate() {

		// The thread runs at background priority and is named after the binder class; passing this
		// as the callback routes each message to handleMessage on that thread.
		HandlerThread ht = new HandlerThread(SensorServiceBinder.class.getSimpleName(),
				Process.THREAD_PRIORITY_BACKGROUND);
		ht.start();
		mHandler = new Handler(ht.getLooper(), this);
		// Runs after mHandler is assigned, so an IdleState that queues a timer when entered
		// already finds a Handler; this first transition runs on the thread that calls onCreate,
		// not on the HandlerThread.
		mStateMachine.onNextState(new IdleState(mStateMachine));
	}

	/**
	 * Ends the HandlerThread created in onCreate once its due messages have run.
	 */
	@Override
	public void onDestroy() {
		mHandler.getLooper().quitSafely();
		super.onDestroy();
	}

	/**
	 * Dispatches on msg.what and casts msg.obj back to the type the matching binder method posted;
	 * a code with no case is ignored. Listener changes go straight to the callback lists, and
	 * every other request goes to mCurrentState, so the same request can act differently depending
	 * on which state is current when the message is handled.
	 */
	@Override
	public boolean handleMessage(Message msg) {

		Log.v(TAG, "handleMessage(" + msg.what + ")");

		switch (msg.what) {
			case HANDLER_REGISTER_CONNECTION_LISTENER:
				onHandleRegisterConnectionListener((IConnectionListener) msg.obj);
				break;

			case HANDLER_UNREGISTER_CONNECTION_LISTENER:
				onHandleUnregisterConnectionListener((IConnectionListener) msg.obj);
				break;

			case HANDLER_REGISTER_MOVABLE_ACCELEROMETER_LISTENER:
				onHandleRegisterMovableAccelerometerListener((IAccelerometerListener) msg.obj);
				break;

			case HANDLER_UNREGISTER_MOVABLE_ACCELEROMETER_LISTENER:
				onHandleUnregisterMovableAccelerometerListener((IAccelerometerListener) msg.obj);
				break;

			case HANDLER_REGISTER_STATIONARY_ACCELEROMETER_LISTENER:
				onHandleRegisterStationaryAccelerometerListener((IAccelerometerListener) msg.obj);
				break;

			case HANDLER_UNREGISTER_STATIONARY_ACCELEROMETER_LISTENER:
				onHandleUnregisterStationaryAccelerometerListener((IAccelerometerListener) msg.obj);
				break;

			case HANDLER_REGISTER_PHOTO_DIODE_LISTENER:
				onHandleRegisterPhotodiodeListener((IPhotoDiodeListener) msg.obj);
				break;

			case HANDLER_UNREGISTER_PHOTO_DIODE_LISTENER:
				onHandleUnregisterPhotodiodeListener((IPhotoDiodeListener) msg.obj);
				break;

			case HANDLER_REGISTER_BATTERY_LISTENER:
				onHandleRegisterBatteryListener((IBatteryListener) msg.obj);
				break;

			case HANDLER_UNREGISTER_BATTERY_LISTENER:
				onHandleUnregisterBatteryListener((IBatteryListener) msg.obj);
				break;

			case HANDLER_REGISTER_INDUCTION_LISTENER:
				onHandleRegisterInductionListener((IInductionListener) msg.obj);
				break;

			case HANDLER_UNREGISTER_INDUCTION_LISTENER:
				onHandleUnregisterInductionListener((IInductionListener) msg.obj);
				break;

			case HANDLER_CONNECT:

				// Only the movable unit from the bundle is handed to the state's connect request.
				ConnectBundle connectBundle = (ConnectBundle) msg.obj;
				mCurrentState.onConnectRequest(connectBundle.getMovable());
				break;

			case HANDLER_DISCONNECT:

				mCurrentState.onDisconnectRequest();
				break;

			case HANDLER_GET_CALIBRATION_DATA:

				mCurrentState.onCalibrationDataRequest();
				break;

			// Arrives once a delay from queueTimer expires, unless removeTimer dropped it first;
			// whichever state is current at that moment receives it, not necessarily the one that
			// queued it.
			case HANDLER_TIMER:
				mCurrentState.onTimer();
				break;

			case HANDLER_ON_DEMO_EVENT:

				// The int was autoboxed to an Integer when posted, so the cast and unboxing give
				// back the same code.
				mCurrentState.onDemoEvent((Integer) msg.obj);
				break;
			case HANDLER_CONTROL_LASER:

				ControlLaserBundle clb = (ControlLaserBundle) msg.obj;
				mCurrentState.onControlLaser(clb.getDevice(), clb.getOnOff());

				break;
		}

		// Returning false lets the Handler go on to its own handleMessage, which for a plain
		// Handler does nothing, so the result has no further effect.
		return false;
	}

	/**
	 * Registers the listener and at once sends it the current connection status, so a new client
	 * does not have to wait for the next change. The status is sent even when the listener's
	 * binder was already in the list and the register call left the list unchanged. A
	 * RemoteException, as from a client that has died, is only printed and the method returns
	 * normally.
	 */
	private void onHandleRegisterConnectionListener(IConnectionListener connectionListener) {
		Log.v(TAG, "onHandleRegisterConnectionListener()");
		mConnectionListeners.register(connectionListener);

		try {
			connectionListener.onConnectionStatus(mCurrentState.getCurrentState());

		} catch (RemoteException e) {

			e.printStackTrace();
		}
	}

	/**
	 * Removal goes by the listener's binder; a listener that is not in the list leaves it
	 * unchanged, and the same holds for the other unregister methods below.
	 */
	private void onHandleUnregisterConnectionListener(IConnectionListener connectionListener) {
		Log.v(TAG, "onHandleUnregisterConnectionListener()");
		mConnectionListeners.unregister(connectionListener);
	}

	/**
	 * Unlike the connection listener, this and the other data listeners below are only added to
	 * their list; nothing is sent to them at registration.
	 */
	private void onHandleRegisterMovableAccelerometerListener(IAccelerometerListener listener) {
		Log.v(TAG, "onHandleRegisterMovableAccelerometerListener()");

		mMovableAccelerometerListeners.register(listener);
	}

	private void onHandleUnregisterMovableAccelerometerListener(IAccelerometerListener listener) {
		Log.v(TAG, "onHandleUnregisterMovableAccelerometerListener()");

		mMovableAccelerometerListeners.unregister(listener);
	}

	private void onHandleRegisterStationaryAccelerometerListener(IAccelerometerListener listener) {
		Log.v(TAG, "onHandleRegisterStationaryAccelerometerListener()");

		mStationaryAccelerometerListeners.register(listener);
	}

	private void onHandleUnregisterStationaryAccelerometerListener(IAccelerometerListener listener) {
		Log.v(TAG, "onHandleUnregisterStationaryAccelerometerListener()");

		mStationaryAccelerometerListeners.unregister(listener);
	}

	private void onHandleRegisterPhotodiodeListener(IPhotoDiodeListener photodiodeListener) {
		Log.v(TAG, "onHandleRegisterPhotodioceListener()");

		mPhotodiodeListeners.register(photodiodeListener);
	}

	private void onHandleUnregisterPhotodiodeListener(IPhotoDiodeListener photodiodeListener) {
		Log.v(TAG, "onHandleUnregisterPhotodioceListener()");

		mPhotodiodeListeners.unregister(photodiodeListener);
	}

	private void onHandleRegisterInductionListener(IInductionListener inductionListener) {
		Log.v(TAG, "onHandleRegisterInductionListener()");

		mInductionListeners.register(inductionListener);
	}

	private void onHandleUnregisterInductionListener(IInductionListener inductionListener) {
		Log.v(TAG, "onHandleUnregisterInductionListener()");

		mInductionListeners.unregister(inductionListener);
	}

	private void onHandleRegisterBatteryListener(IBatteryListener batteryListener) {
		Log.v(TAG, "onHandleRegisterBatteryListener()");

		mBatteryListeners.register(batteryListener);
	}

	private void onHandleUnregisterBatteryListener(IBatteryListener batteryListener) {
		Log.v(TAG, "onHandleUnregisterBatteryListener()");

		mBatteryListeners.unregister(batteryListener);
	}

	/**
	 * The states' only handle on the service: it swaps the current state and exposes the Context,
	 * the listener lists and the timer.
	 */
	private final class StateMachine implements ISensorServiceStateMachine {

		/**
		 * Passing the state that is already current, compared by reference, does nothing, so a
		 * state may request itself without being exited and entered again. Otherwise onExitState
		 * runs on the old state while it is still current, then the field is switched before
		 * onEnterState, so a request or a further transition made from inside onEnterState already
		 * sees the new state.
		 */
		@Override
		public void onNextState(ISensorServiceState nextState) {

			Log.d(TAG, "onNextState()");

			if (nextState == mCurrentState) {
				return;
			}

			Log.i(TAG, mCurrentState + " -> " + nextState);

			mCurrentState.onExitState();
			mCurrentState = nextState;
			mCurrentState.onEnterState();
		}

		@Override
		public Context getContext() {

			return SensorService.this;
		}

		/**
		 * Any type other than MOVABLE, null included, selects the stationary list; the binder's
		 * register and unregister methods choose their message code the same way, so both sides
		 * agree.
		 */
		@Override
		public RemoteCallbackList<IAccelerometerListener> getAccelerometerListeners(DeviceType type) {

			return (DeviceType.MOVABLE == type) ? mMovableAccelerometerListeners
					: mStationaryAccelerometerListeners;
		}

		@Override
		public RemoteCallbackList<IPhotoDiodeListener> getPhotodiodeListeners() {

			return mPhotodiodeListeners;
		}

		@Override
		public RemoteCallbackList<IInductionListener> getInductionListeners() {

			return mInductionListeners;
		}

		@Override
		public RemoteCallbackList<IConnectionListener> getConnectionListeners() {

			return mConnectionListeners;
		}

		@Override
		public RemoteCallbackList<IBatteryListener> getBatteryListeners() {

			return mBatteryListeners;
		}

		/**
		 * Posts a HANDLER_TIMER message due after millis milliseconds. Each call adds another
		 * message, so two calls without removeTimer make onTimer run twice; a delay of zero or
		 * less makes it due at once, though it still runs after messages already due.
		 */
		@Override
		public void queueTimer(long millis) {
			Message msg = mHandler.obtainMessage(HANDLER_TIMER, null);
			mHandler.sendMessageDelayed(msg, millis);
		}

		@Override
		public void removeTimer() {
			Log.v(TAG, "removeTimer()");
			mHandler.removeMessages(HANDLER_TIMER);
		}

	}

	/**
	 * Maps a demo code to its constant's name for logging, falling back to a fixed unknown text;
	 * it is static so it works without a service instance. For example 5 gives
	 * DEMO_REQUEST_9_O_CLOCK_CORRECTED, while 16 gives the fallback.
	 */
	public static String resolveDemoEventName(int demoEvent) {

		switch (demoEvent) {

			case DEMO_REQUEST_IDLE:
				return "DEMO_REQUEST_IDLE";

			case DEMO_REQUEST_START:
				return "DEMO_REQUEST_START";

			case DEMO_REQUEST_9_O_CLOCK_FOUND:
				return "DEMO_REQUEST_9_O_CLOCK_FOUND";

			case DEMO_REQUEST_12_O_CLOCK_FOUND:
				return "DEMO_REQUEST_12_O_CLOCK_FOUND";

			case DEMO_REQUEST_3_O_CLOCK_FOUND:
				return "DEMO_REQUEST_3_O_CLOCK_FOUND";

			case DEMO_REQUEST_9_O_CLOCK_CORRECTED:
				return "DEMO_REQUEST_9_O_CLOCK_CORRECTED";

			case DEMO_REQUEST_12_O_CLOCK_CORRECTED:
				return "DEMO_REQUEST_12_O_CLOCK_CORRECTED";

			case DEMO_REQUEST_3_O_CLOCK_CORRECTED:
				return "DEMO_REQUEST_3_O_CLOCK_CORRECTED";

			case DEMO_REQUEST_ALIGN_VERTICAL:
				return "DEMO_REQUEST_ALIGN_VERTICAL";

			case DEMO_REQUEST_ALIGN_VERTICAL_CORRECTED:
				return "DEMO_REQUEST_ALIGN_VERTICAL_CORRECTED";

			// The shim code, value 40, sits among the lower codes; case order does not change the
			// result because each value matches exactly one case.
			case DEMO_REQUEST_ALIGN_SHIM_VERTICAL:
				return "DEMO_REQUEST_ALIGN_SHIM_VERTICAL";

			case DEMO_REQUEST_CONNECTING:
				return "DEMO_REQUEST_CONNECTING";

			case DEMO_REQUEST_ALIGN_HORIZONTAL:
				return "DEMO_REQUEST_ALIGN_HORIZONTAL";

			case DEMO_REQUEST_ALIGN_HORIZONTAL_CORRECTED:
				return "DEMO_REQUEST_ALIGN_HORIZONTAL_CORRECTED";

			case DEMO_REQUEST_ALIGN_VERTICAL_ROTATION:
				return "DEMO_REQUEST_ALIGN_VERTICAL_ROTATION";

			case DEMO_REQUEST_ALIGN_HORIZONTAL_ROTATION:
				return "DEMO_REQUEST_ALIGN_HORIZONTAL_ROTATION";

			case DEMO_REQUEST_ALIGN_HORIZONTAL_NINE:
				return "DEMO_REQUEST_ALIGN_HORIZONTAL_NINE";

			case DEMO_REQUEST_FLL_FOUND:
				return "DEMO_REQUEST_FLL_FOUND";

			case DEMO_REQUEST_FLT_FOUND:
				return "DEMO_REQUEST_FLT_FOUND";

			case DEMO_REQUEST_BRL_FOUND:
				return "DEMO_REQUEST_BRL_FOUND";

			case DEMO_REQUEST_BRT_FOUND:
				return "DEMO_REQUEST_BRT_FOUND";

			case DEMO_REQUEST_FRL_FOUND:
				return "DEMO_REQUEST_FRL_FOUND";

			case DEMO_REQUEST_FRT_FOUND:
				return "DEMO_REQUEST_FRT_FOUND";

			case DEMO_REQUEST_BLL_FOUND:
				return "DEMO_REQUEST_BLL_FOUND";

			case DEMO_REQUEST_BLT_FOUND:
				return "DEMO_REQUEST_BLT_FOUND";

			case DEMO_REQUEST_FLL_CORRECTED:
				return "DEMO_REQUEST_FLL_CORRECTED";

			case DEMO_REQUEST_FLT_CORRECTED:
				return "DEMO_REQUEST_FLT_CORRECTED";

			case DEMO_REQUEST_BRL_CORRECTED:
				return "DEMO_REQUEST_BRL_CORRECTED";

			case DEMO_REQUEST_BRT_CORRECTED:
				return "DEMO_REQUEST_BRT_CORRECTED";

			case DEMO_REQUEST_FRL_CORRECTED:
				return "DEMO_REQUEST_FRL_CORRECTED";

			case DEMO_REQUEST_FRT_CORRECTED:
				return "DEMO_REQUEST_FRT_CORRECTED";

			case DEMO_REQUEST_BLL_CORRECTED:
				return "DEMO_REQUEST_BLL_CORRECTED";

			case DEMO_REQUEST_BLT_CORRECTED:
				return "DEMO_REQUEST_BLT_CORRECTED";

			case DEMO_REQUEST_ALIGN_AXIS_A:
				return "DEMO_REQUEST_ALIGN_AXIS_A";

			case DEMO_REQUEST_ALIGN_AXIS_B:
				return "DEMO_REQUEST_ALIGN_AXIS_B";

			case DEMO_REQUEST_ALIGN_ROTATE_TO_NINETY:
				return "DEMO_REQUEST_ALIGN_ROTATE_TO_NINETY";
			case DEMO_REQUEST_ALIGN_ROTATE_TO_ONE_EIGHTY:
				return "DEMO_REQUEST_ALIGN_ROTATE_TO_ONE_EIGHTY";

			case DEMO_REQUEST_6_O_CLOCK_FOUND:
				return "DEMO_REQUEST_6_O_CLOCK_FOUND";

			// Any code without a case, such as 16 to 19 or a negative value, lands here.
			default:
				return "Unknown demo event";
		}

	}

	/**
	 * Called on binder threads for remote clients, or on the caller's own thread within the same
	 * process. Each method only logs and posts a Message, so it returns without waiting for the
	 * work, and requests from all clients are handled in the order they reach the Handler.
	 */
	private final class SensorServiceBinder extends ISensorService.Stub {

		@Override
		public void connect(MeasuringUnit movable, MeasuringUnit stationary)
				throws RemoteException {

			Log.v(TAG, "queueConnect()");
			// Both units go into a ConnectBundle because a Message carries one object.
			mHandler.obtainMessage(HANDLER_CONNECT, new ConnectBundle(movable, stationary))
					.sendToTarget();
		}

		@Override
		public void disconnect() throws RemoteException {

			Log.v(TAG, "queueDisconnect()");
			mHandler.obtainMessage(HANDLER_DISCONNECT, null).sendToTarget();
		}

		@Override
		public void registerConnectionListener(IConnectionListener listener)
				throws RemoteException {

			// A null binder is only logged; the listener is still queued for registration.
			if (null == listener.asBinder()) {

				Log.e(TAG, "asBinder() returned null!");
			}

			Log.v(TAG, "queueRegisterConnectionStatusListener()");
			mHandler.obtainMessage(HANDLER_REGISTER_CONNECTION_LISTENER, listener).sendToTarget();
		}

		@Override
		public void unregisterConnectionListener(IConnectionListener listener)
				throws RemoteException {

			Log.v(TAG, "queueUnregisterConnectionListener()");
			mHandler.obtainMessage(HANDLER_UNREGISTER_CONNECTION_LISTENER, listener).sendToTarget();
		}

		@Override
		public void registerAccelerometerListener(DeviceType deviceType,
				IAccelerometerListener listener) throws RemoteException {

			Log.v(TAG, "queueRegisterAccelerometerListener()");
			// Non-MOVABLE types, null included, map to the stationary codes, matching
			// getAccelerometerListeners.
			final int what = (DeviceType.MOVABLE == deviceType ? HANDLER_REGISTER_MOVABLE_ACCELEROMETER_LISTENER
					: HANDLER_REGISTER_STATIONARY_ACCELEROMETER_LISTENER);
			mHandler.obtainMessage(what, listener).sendToTarget();
		}

		@Override
		public void unregisterAccelerometerListener(DeviceType deviceType,
				IAccelerometerListener listener) throws RemoteException {

			Log.v(TAG, "queueUnregisterAccelerometerListener()");
			final int what = (DeviceType.MOVABLE == deviceType ? HANDLER_UNREGISTER_MOVABLE_ACCELEROMETER_LISTENER
					: HANDLER_UNREGISTER_STATIONARY_ACCELEROMETER_LISTENER);
			mHandler.obtainMessage(what, listener).sendToTarget();
		}

		@Override
		public void registerInductionListener(IInductionListener listener) throws RemoteException {

			Log.v(TAG, "queueRegisterInductionListener()");
			mHandler.obtainMessage(HANDLER_REGISTER_INDUCTION_LISTENER, listener).sendToTarget();
		}

		@Override
		public void unregisterInductionListener(IInductionListener listener)
				throws RemoteException {

			Log.v(TAG, "queueUnregisterInductionListener()");
			mHandler.obtainMessage(HANDLER_UNREGISTER_INDUCTION_LISTENER, listener).sendToTarget();
		}

		@Override
		public void registerBatteryListener(IBatteryListener listener) throws RemoteException {

			Log.v(TAG, "queueRegisterBatteryListener()");
			mHandler.obtainMessage(HANDLER_REGISTER_BATTERY_LISTENER, listener).sendToTarget();
		}

		@Override
		public void unregisterBatteryListener(IBatteryListener listener) throws RemoteException {

			Log.v(TAG, "queueUnregisterBatteryListener()");
			mHandler.obtainMessage(HANDLER_UNREGISTER_BATTERY_LISTENER, listener).sendToTarget();
		}

		@Override
		public void requestCalibrationData() throws RemoteException {

			Log.v(TAG, "queueGetCalibrationData()");
			// Carries no payload; what happens is decided by whichever state is current when the
			// message is handled.
			mHandler.obtainMessage(HANDLER_GET_CALIBRATION_DATA, null).sendToTarget();

		}

		@Override
		public void controlLaser(MeasuringUnit device, boolean onOff) throws RemoteException {
			Log.v(TAG, "queueControlLaser()");
			// The device and flag are wrapped in a ControlLaserBundle so they fit the single
			// msg.obj slot.
			mHandler.obtainMessage(HANDLER_CONTROL_LASER, new ControlLaserBundle(device, onOff))
					.sendToTarget();

		}

		@Override
		public void onDemoEvent(int demoEvent) throws RemoteException {

			Log.v(TAG, "queueOnDemoEvent(" + resolveDemoEventName(demoEvent) + ")");
			// The int is autoboxed into msg.obj and unboxed again in handleMessage; the name
			// lookup serves only the log line.
			mHandler.obtainMessage(HANDLER_ON_DEMO_EVENT, demoEvent).sendToTarget();
		}

	}
}
