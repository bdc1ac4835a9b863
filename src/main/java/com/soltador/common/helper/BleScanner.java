/*
 * Runs a Bluetooth LE scan for supported measuring units and reports each one to the registered
 * BleScannerCallbacks. Scanner callbacks and start/stop requests are posted to a Handler on the
 * main looper, so the scan lists and flags change in one queue order. Each new supported address
 * is handled once per scan: a unit found in the persisted cache is reported at once, and any other
 * is connected so its data can be read. On CONNECTED it is cached, reported and disconnected; on
 * ERROR it is retried after a delay until the shared error count reaches its limit. Stopping the
 * scan detaches and disconnects units still in progress and cancels pending retries.
 */
package com.soltador.common.helper;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.soltador.calculation.calibration.ParcelCacheHelper;
import com.soltador.common.R;
import com.soltador.common.measuringunit.BleMeasuringUnit;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.measuringunit.MeasuringUnitFactory;
import com.soltador.utilities.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The Context must supply a main looper and resources; register callbacks before startScan,
 * because results are only sent to callbacks present at that moment.
 */
public class BleScanner
{
	private static final String TAG = BleScanner.class.getSimpleName();

	/**
	 * Message codes for ScannerHandler: this one and HANDLER_SCAN_RESULT through HANDLER_STOP_SCAN
	 * must stay distinct, or messages are sent to the wrong handler method.
	 */
	private static final int HANDLER_ON_LE_SCAN = 0;

	/**
	 * Timeout in milliseconds for connecting to a unit and reading its data.
	 */
	private static final int CONNECT_TIMEOUT = 1000 * 25;

	private static final int HANDLER_SCAN_RESULT = 1;
	private static final int HANDLER_BATCH_RESULT = 2;
	private static final int HANDLER_SCAN_FAILED = 3;
	private static final int HANDLER_START_SCAN = 4;
	private static final int HANDLER_STOP_SCAN = 5;

	/**
	 * The number of connection errors after which the callbacks are notified
	 * with onError instead of retrying.
	 */
	private static final int MAX_NO_OF_ERRORS = 10;

	/**
	 * Delay of 5000 ms between an ERROR state and the Reconnect that retries the unit.
	 */
	private static final int RECONNECT_TIMEOUT = 1000 * 5;

	/**
	 * Hides the two platform scan APIs; the constructor picks the implementation once by SDK
	 * level.
	 */
	private interface StartStopScannerStrategy
	{
		void startScan(BluetoothAdapter adapter);

		void stopScan(BluetoothAdapter adapter);
	}

	/**
	 * Adds itself to mPendingExecution when built, so handleStopScan can cancel it with
	 * removeCallbacks; run drops itself from that list before connecting.
	 */
	private class Reconnect implements Runnable
	{
		private BleMeasuringUnit mUnit;

		public Reconnect(BleMeasuringUnit unit)
		{
			this.mUnit = unit;
			BleScanner.this.mPendingExecution.add(this);
		}

		public void run()
		{
			Log.i(BleScanner.TAG, "Reconnecting with unit " + this.mUnit.getBluetoothDevice().getAddress());

			BleScanner.this.mPendingExecution.remove(this);

			// Same connect-then-timeout order as connectAndReadData.
			this.mUnit.connect(BleScanner.this.mContext);
			this.mUnit.setTimeout(CONNECT_TIMEOUT);
		}

	}

	private class MeasuringUnitListener implements BleMeasuringUnit.MeasuringUnitListener
	{
		/**
		 * Weak reference, so handleStopScan skips units that have already been collected.
		 */
		private WeakReference<BleMeasuringUnit> mMeasuringUnit;

		public MeasuringUnitListener(BleMeasuringUnit unit)
		{
			this.mMeasuringUnit = new WeakReference<BleMeasuringUnit>(unit);
		}

		public BleMeasuringUnit getMeasuringUnit()
		{
			return mMeasuringUnit.get();
		}

		public void storeCache(final BleMeasuringUnit unit)
		{
			Log.d(TAG, "storeCache(" + unit.getLogName() + ")  [This is just a log call, doesn't act on the call here]");
		}

		@Override
		public void onStateChange(BleMeasuringUnit unit, BleMeasuringUnit.State state)
		{
			Log.d(BleScanner.TAG, "onStateChange(" + unit.getSerialNo() + ", " + state);

			// The connection only serves to read the unit; it is cached so later scans report it
			// without connecting, then the listener is detached and removed from mListeners so
			// handleStopScan no longer touches it.
			if (state == BleMeasuringUnit.State.CONNECTED)
			{
				unit.removeTimeout();
				unit.disconnect();

				Log.d(BleScanner.TAG, "Adding " + unit.getSerialNo() + " to cache");
				BleScanner.this.mDeviceCache.add(unit);
				// The whole set is written each time, not just the new unit.
				BleScanner.this.mCacheHelper.storeCache(BleScanner.this.mContext, BleScanner.this.mDeviceCache);

				for (BleScannerCallback callback : BleScanner.this.mCallbacks)
				{
					callback.onNewMeasuringUnit(unit);
				}

				unit.unregisterListener(this);

				BleScanner.this.mListeners.remove(this);
			}
			else if (state == BleMeasuringUnit.State.ERROR)
			{
				unit.removeTimeout();

				// One counter for all units in the scan, reset only by handleStartScan: errors 1
				// to 9 schedule a retry after 5000 ms; the 10th and later ones call onError and
				// schedule nothing.
				BleScanner.this.mNoOfErrors++;
				if (BleScanner.this.mNoOfErrors >= MAX_NO_OF_ERRORS)
				{
					for (BleScannerCallback callback : BleScanner.this.mCallbacks)
					{
						callback.onError();
					}
				}
				else
				{
					Log.w(BleScanner.TAG,
							"Problems connecting to device " + unit.getBluetoothDevice().getAddress() + ", retrying in "
									+ RECONNECT_TIMEOUT);

					unit.disconnect();
					// The Reconnect constructor records the runnable in mPendingExecution before
					// it is posted.
					BleScanner.this.mHandler.postDelayed(new Reconnect(unit), RECONNECT_TIMEOUT);
				}
			}
		}

		@Override
		public void onBatteryUpdate(BleMeasuringUnit unit, int level)
		{
		}

		@Override
		public void onAccelerometerUpdate(BleMeasuringUnit unit, double x,
				double y, double z)
		{
		}

		@Override
		public void onInductionUpdate(BleMeasuringUnit unit, double a, boolean aNew,
				double b, boolean bNew)
		{
		}

		@Override
		public void onChargingUpdate(BleMeasuringUnit unit, boolean charging)
		{
		}
	}

	public interface BleScannerCallback
	{
		void onNewMeasuringUnit(BleMeasuringUnit unit);

		void onError();
	}

	/**
	 * Every callback only posts to mHandler, so all scan handling and list changes run on the main
	 * looper.
	 */
	private class MyScanCallback extends ScanCallback
	{
		public void onBatchScanResults(List<ScanResult> results)
		{
			BleScanner.this.mHandler.obtainMessage(HANDLER_BATCH_RESULT, results).sendToTarget();
		}

		public void onScanResult(int callbackType, ScanResult result)
		{
			// Message.obj holds one object, so the type and result are packed into an array and
			// unpacked in the same order by ScannerHandler.
			BleScanner.this.mHandler.obtainMessage(HANDLER_SCAN_RESULT, new Object[] { callbackType, result })
					.sendToTarget();
		}

		public void onScanFailed(int errorCode)
		{
			BleScanner.this.mHandler.obtainMessage(HANDLER_SCAN_FAILED, errorCode).sendToTarget();
		}
	}

	@SuppressWarnings("deprecation")
	private class MyLeScanCallback implements BluetoothAdapter.LeScanCallback
	{
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
		{
			// The rssi and scan record are not forwarded.
			BleScanner.this.mHandler.obtainMessage(HANDLER_ON_LE_SCAN, device).sendToTarget();
		}
	}

	private class ScannerHandler implements Handler.Callback
	{
		/**
		 * Returning false for an unknown code lets the Handler fall back to its own handleMessage.
		 */
		public boolean handleMessage(Message message)
		{
			switch (message.what)
			{
			case HANDLER_ON_LE_SCAN:
				BleScanner.this.handleOnLeScan((BluetoothDevice) message.obj);

				break;
			case HANDLER_SCAN_RESULT:
				Object[] args = (Object[]) message.obj;

				int callbackType = (Integer) args[0];
				ScanResult result = (ScanResult) args[1];
				BleScanner.this.handleOnScanResult(callbackType, result);

				break;
			case HANDLER_BATCH_RESULT:
				// obj is the list passed to onBatchScanResults.
				BleScanner.this.handleOnBatchResult((List<ScanResult>) message.obj);

				break;
			case HANDLER_SCAN_FAILED:
				BleScanner.this.handleOnScanFailed((Integer) message.obj);

				break;
			case HANDLER_START_SCAN:
				BleScanner.this.handleStartScan((BluetoothAdapter) message.obj);

				break;
			case HANDLER_STOP_SCAN:
				BleScanner.this.handleStopScan((BluetoothAdapter) message.obj);

				break;
			default:
				Log.w(BleScanner.TAG, "Unknown message type " + message.what);
				return false;
			}

			return true;
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private class PostLollipopStartStop implements BleScanner.StartStopScannerStrategy
	{
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		public void startScan(BluetoothAdapter adapter)
		{
			// A new callback is made on each start and kept in a field, because stopScan must pass
			// the same instance that was started.
			BleScanner.this.mBluetoothLeScanner = adapter.getBluetoothLeScanner();
			BleScanner.this.mScanCallback = new BleScanner.MyScanCallback();
			BleScanner.this.mBluetoothLeScanner.startScan(BleScanner.this.mScanCallback);
		}

		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		public void stopScan(final BluetoothAdapter adapter)
		{
			// The check covers a stop after a start that threw before both fields were set.
			if ((BleScanner.this.mBluetoothLeScanner != null) && (BleScanner.this.mScanCallback != null))
			{
				BleScanner.this.mBluetoothLeScanner.stopScan(BleScanner.this.mScanCallback);
			}
			BleScanner.this.mScanCallback = null;
			BleScanner.this.mBluetoothLeScanner = null;
		}
	}

	private class PreLollipopStartStop implements BleScanner.StartStopScannerStrategy
	{
		@SuppressWarnings("deprecation")
		public void startScan(BluetoothAdapter adapter)
		{
			BleScanner.this.mLeScanCallback = new BleScanner.MyLeScanCallback();
			adapter.startLeScan(BleScanner.this.mLeScanCallback);
		}

		@SuppressWarnings("deprecation")
		public void stopScan(final BluetoothAdapter adapter)
		{
			// Nothing is stopped if no callback was registered, for example when startLeScan
			// threw.
			if (BleScanner.this.mLeScanCallback != null)
			{
				adapter.stopLeScan(BleScanner.this.mLeScanCallback);
			}
			BleScanner.this.mLeScanCallback = null;
		}
	}

	private ScanCallback mScanCallback;

	private Context mContext;
	private Handler mHandler;
	/**
	 * A field initializer runs before the constructor body, so the callback exists when the
	 * Handler is built.
	 */
	private ScannerHandler mHandlerCallback = new ScannerHandler();

	private List<BleScannerCallback> mCallbacks = new ArrayList<BleScannerCallback>();
	/**
	 * Addresses already handled in the current scan; cleared when a scan starts.
	 */
	private List<String> mBluetoothAddress = new ArrayList<String>();

	private List<MeasuringUnitListener> mListeners = new ArrayList<MeasuringUnitListener>();
	/**
	 * Makes repeated start or stop requests no-ops and makes queued results that arrive after a
	 * stop be ignored.
	 */
	private boolean mIsScanning;

	/**
	 * Replaced in the constructor by the set read from the persisted cache.
	 */
	private Set<MeasuringUnit> mDeviceCache = new HashSet<MeasuringUnit>();
	private ParcelCacheHelper<MeasuringUnit> mCacheHelper = new ParcelCacheHelper<MeasuringUnit>();

	private BleScanner.MyLeScanCallback mLeScanCallback;

	/**
	 * Reconnect runnables posted but not yet run; handleStopScan cancels them.
	 */
	private List<Runnable> mPendingExecution = new ArrayList<Runnable>();

	private BleScanner.StartStopScannerStrategy mStartStopScanFunctions;

	private int mNoOfErrors;
	private BluetoothLeScanner mBluetoothLeScanner;

	public BleScanner(Context context)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			mStartStopScanFunctions = new PostLollipopStartStop();
		}
		else
		{
			mStartStopScanFunctions = new PreLollipopStartStop();
		}

		Log.v(TAG, "BleScanner " + this);

		this.mContext = context;
		// The main looper is used, so every posted message is handled on the main thread whichever
		// thread calls startScan.
		this.mHandler = new Handler(this.mContext.getMainLooper(), this.mHandlerCallback);

		// The cache is loaded once here; later changes are written back by the listener on each
		// connect.
		this.mDeviceCache = this.mCacheHelper.retrieveCache(context, MeasuringUnit.CREATOR);
	}

	public void startScan(BluetoothAdapter adapter)
	{
		Log.v(TAG, "startScan() " + this);

		// Posting rather than starting directly keeps the start in order with scan results already
		// queued.
		this.mHandler.obtainMessage(HANDLER_START_SCAN, adapter).sendToTarget();
	}

	public void stopScan(BluetoothAdapter adapter)
	{
		Log.v(TAG, "stopScan()" + this);

		this.mHandler.obtainMessage(HANDLER_STOP_SCAN, adapter).sendToTarget();
	}

	public void registerCallback(BleScannerCallback callback)
	{
		Log.v(TAG, "registerCallback()" + this);

		// Null and duplicate callbacks are ignored, so each callback is notified once per event.
		if ((callback != null) && (!this.mCallbacks.contains(callback)))
		{
			this.mCallbacks.add(callback);
		}
	}

	public void unregisterCallback(BleScannerCallback callback)
	{
		Log.v(TAG, "unregisterCallback()" + this);

		if (callback != null)
		{
			this.mCallbacks.remove(callback);
		}
	}

	private void handleStartScan(BluetoothAdapter adapter)
	{
		if (!this.mIsScanning)
		{
			this.mIsScanning = true;
			this.mNoOfErrors = 0;

			this.mBluetoothAddress.clear();

			// An IllegalStateException from the platform is only printed; mIsScanning stays true,
			// so further starts are ignored until a stop.
			try
			{
				this.mStartStopScanFunctions.startScan(adapter);
			}
			catch (IllegalStateException e)
			{
				if (Log.isEnabled())
				{
					e.printStackTrace();
				}
			}
		}
	}

	private void handleStopScan(BluetoothAdapter adapter)
	{
		if (this.mIsScanning)
		{
			this.mIsScanning = false;
			try
			{
				this.mStartStopScanFunctions.stopScan(adapter);
			}
			catch (IllegalStateException e)
			{
				if (Log.isEnabled())
				{
					e.printStackTrace();
				}
			}

			// Units still connecting or retrying are detached before disconnect, so their later
			// state changes reach no listener.
			for (MeasuringUnitListener listener : this.mListeners)
			{
				BleMeasuringUnit unit = listener.getMeasuringUnit();
				if (unit != null)
				{
					Log.i(TAG, "Disconnecting " + unit.getSerialNo());
					unit.unregisterListener(listener);
					unit.removeTimeout();
					unit.disconnect();
				}
			}

			this.mListeners.clear();

			// Without this, a queued Reconnect would reconnect a unit after the scan stopped.
			for (Runnable run : this.mPendingExecution)
			{
				this.mHandler.removeCallbacks(run);
			}

			this.mPendingExecution.clear();
		}
	}

	private void handleOnLeScan(BluetoothDevice device)
	{
		handleOnScan(device);
	}

	/**
	 * callbackType is not used; only the device is passed on.
	 */
	private void handleOnScanResult(int callbackType, ScanResult result)
	{
		if ((result != null) && (result.getDevice() != null))
		{
			handleOnScan(result.getDevice());
		}
	}

	private void handleOnScan(BluetoothDevice device)
	{
		if (device == null)
		{
			return;
		}

		// Results may already be queued when a stop is handled; they are dropped here.
		if (!this.mIsScanning)
		{
			return;
		}

		String address = device.getAddress();
		if (this.mBluetoothAddress.contains(address))
		{
			return;
		}

		// Only devices whose name is listed as a supported unit are handled
		String[] deviceNames = this.mContext.getResources().getStringArray(R.array.supported_units);
		// Only whether the name is present matters; the position itself is not used.
		int foundAt = Arrays.asList(deviceNames).indexOf(device.getName());
		if (foundAt == -1)
			return;

		// Recorded before the cache lookup and connect, so a unit that is still connecting is not
		// connected a second time.
		this.mBluetoothAddress.add(address);

		MeasuringUnit cachedBleMU = BleMeasuringUnit.getDeviceFromSet(this.mDeviceCache, address);
		// A cached entry that is not a BleMeasuringUnit is treated as absent and the device is
		// connected.
		if ((cachedBleMU != null) && ((cachedBleMU instanceof BleMeasuringUnit)))
		{
			Log.i(TAG, "Found cached measuring unit");
			for (BleScannerCallback callback : this.mCallbacks)
			{
				callback.onNewMeasuringUnit((BleMeasuringUnit) cachedBleMU);
			}
		}
		else
		{
			// connectAndReadData accepts null from the factory and then does nothing.
			connectAndReadData(MeasuringUnitFactory.construct(this.mContext, device));
		}
	}

	private void connectAndReadData(BleMeasuringUnit unit)
	{
		Log.d(TAG, "connectAndReadData(" + (unit != null ? unit.getName() : null) + ")");

		if (unit != null)
		{
			// Kept in mListeners so handleStopScan can detach and disconnect the unit if the scan
			// ends first.
			BleScanner.MeasuringUnitListener listener = new MeasuringUnitListener(unit);
			this.mListeners.add(listener);
			unit.registerListener(listener);
			unit.connect(this.mContext);
			// The timeout is armed after connect; the listener removes it on CONNECTED or ERROR.
			unit.setTimeout(CONNECT_TIMEOUT);
		}
	}

	private void handleOnBatchResult(List<ScanResult> results)
	{
		if (results == null)
		{
			return;
		}

		for (ScanResult result : results)
		{
			// Batch entries carry no callback type, so 0 is passed; handleOnScanResult ignores it
			// anyway.
			handleOnScanResult(0, result);
		}
	}

	private void handleOnScanFailed(int errorCode)
	{
		// Only logged: mIsScanning stays true, so a new start is ignored until stopScan is
		// handled.
		Log.d(TAG, "handleOnScanFailed(" + errorCode + ")");
	}
}
