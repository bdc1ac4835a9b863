/*
 * Drives a Bluetooth Low Energy measuring unit through connecting, discovering services, a queued
 * series of reads and writes, a paged calibration download and sensor power control, and reports
 * each step to registered listeners. The public calls connect, disconnect, controlMeasuring and
 * setTimeout post messages to a Handler on the main looper. GATT callbacks from the Bluetooth
 * stack are turned into messages on the same Handler, so every handle* method runs on one thread
 * in arrival order. Each step sets mState before it sends its GATT request, and each result
 * handler uses correctState to check that the reply matches that state before moving on. connect
 * must come first, because it creates the Handler that the other public calls need.
 */
package com.soltador.common.measuringunit;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.text.TextUtils;

import com.soltador.ble.BleBatteryService;
import com.soltador.ble.BleControlService;
import com.soltador.ble.BleDeviceInformationService;
import com.soltador.ble.BleException;
import com.soltador.ble.BleStorageService;
import com.soltador.utilities.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Subclasses decide which calibration pages to read and when the walk ends, how the storage key is
 * written, and how sensor and accelerometer notifications are turned on; this class runs the
 * sequence around those hooks.
 */
public abstract class BleMeasuringUnit extends MeasuringUnit {

    /**
     * Message codes switched on by HandlerCallback. The first four are posted by the public API
     * and the rest by MeasuringUnitGattCallback, each carrying an Object[] payload whose element
     * order the receiving case depends on.
     */
    protected static final int HANDLER_CONNECT = 1;
    protected static final int HANDLER_DISCONNECT = 2;
    protected static final int HANDLER_CONTROL_EXT_POWER = 3;
    protected static final int HANDLER_TIMEOUT = 4;
    protected static final int HANDLER_CONNECTION_STATE_CHANGE = 5;
    protected static final int HANDLER_SERVICES_DISCOVERED = 6;
    protected static final int HANDLER_CHARACTERISTIC_READ = 7;
    protected static final int HANDLER_CHARACTERISTIC_WRITE = 8;
    protected static final int HANDLER_CHARACTERISTIC_CHANGED = 9;
    protected static final int HANDLER_DESCRIPTOR_WRITE = 10;
    
    
    /**
     * retry compares against this after incrementing, so the fourth retry call (count 4 > 3) ends
     * the connection. The count is reset only in handleConnect, so retries add up across all steps
     * of one connection.
     */
    private static final int MAX_RETRY_COUNT = 3;
    /**
     * Delay for the page-write, content-read and external-power timers; if the matching write or
     * read callback has not cancelled the timer within this time, the timer task sets ERROR.
     */
    private static final int OPERATION_TIMEOUT = 1000; // milliseconds
    
    /**
     * Assigned only once a connection succeeds, and closed and nulled in handleDisconnect; it is
     * the gatt that handleEnableSensors uses.
     */
    private BluetoothGatt mGatt;
    private HandlerCallback mHandlerCallback;
    /**
     * Created lazily in connect on the main looper; the other public calls return without effect
     * while it is still null.
     */
    private Handler mHandler;
    /**
     * Replaced on each connect. The previous instance is torn down first, so its late callbacks
     * close their own gatt instead of posting into the handler.
     */
    private MeasuringUnitGattCallback mGattCallback;
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /**
     * FIFO of the next steps. It is refilled after service discovery, and each successful read
     * handler polls the next entry through handleQueue. The calibration and notification steps are
     * chained directly from callbacks instead of being queued.
     */
    private Queue<State> mBluetoothTasks = new LinkedList<BleMeasuringUnit.State>();
    
    /**
     * Index of the calibration page being fetched; it also gives the copy offset mPage * mPageSize
     * in mPageArray. It is reset to 0 when the storage key is acknowledged, on disconnect, and
     * when cached data fails verification.
     */
    private int mPage = 0;
    /**
     * The walk starts at page 0. After each page arrives, hasReadAllPages(mPage) decides whether
     * to stop, and otherwise getNextPageIndex supplies the next index, which must stay below
     * mTotalNoPages or the copy into mPageArray throws.
     */
    protected abstract int getNextPageIndex(int currentPage);
    protected abstract boolean hasReadAllPages(int currentPage);
    
    /**
     * Add, remove and snapshot copies all synchronize on the list itself; notifications iterate a
     * copy, so a listener may unregister from inside its own callback.
     */
    protected List<MeasuringUnitListener> mListeners;

    private int mRetryCount = 0;

    /**
     * Last requested power state. It is kept even when the request can't be applied yet, is
     * written to the Parcel, and is reused by takeAction when CONTROL_EXTERNAL_POWER is retried.
     */
    private boolean mExternalPower = false;
    protected boolean getExternalPower() { return mExternalPower; }

    /**
     * Mixes the connection phases with the GATT step that is currently pending; takeAction maps a
     * step state back to the request that produces it, which is how retry repeats a step.
     */
    public enum State { UNINITIALIZED,
                        CONNECTING,
                        DISCOVERING,
                        READ_BATTERY_LEVEL,
                        READ_CHARGING_STATUS,
                        READ_SERIAL_NO,
                        READ_MODEL_NO,
                        READ_HARDWARE_REVISION,
                        READ_FIRMWARE_REVISION,
                        READ_SUB_HARDWARE_REVISION,
                        READ_SUB_FIRMWARE_REVISION,
                        WRITE_STORAGE_KEY,
                        READ_CALIBRATION_DATA,
                        START_LISTENING_FOR_BATTERY,
                        START_LISTENING_FOR_SENSOR,
                        START_LISTENING_FOR_ACCELEROMETER,
                        CONNECTED,
                        CONTROL_EXTERNAL_POWER,
                        MEASURING,
                        DISCONNECTED,
                        ERROR }
    
    /**
     * Set when the storage key write is acknowledged and cleared on disconnect and when rebuilt
     * from a Parcel.
     */
    private boolean mStorageKeyWritten = false;
    private State mState = State.UNINITIALIZED;
    private Object mStateLock = new Object();// Simple lock object; used to ensure synchronized operations between callback and UI thread

    /**
     * Posted just before the page-index write and removed when its write callback arrives or on
     * disconnect; if it fires, the state becomes ERROR but the gatt is left open.
     */
    private Runnable mPageWriteTimerTask = new Runnable() {
        public void run() {
            Log.w(getLogName(), "Page write timed out");
            setState(State.ERROR);
        }
    };

    /**
     * Same pattern for the content read: posted in readContent and removed at the top of the
     * content branch of handleOnCharacteristicRead.
     */
    private Runnable mContentReadTimerTask = new Runnable() {
        public void run() {
            Log.w(getLogName(), "Content read timed out");
            setState(State.ERROR);
        }
    };

    /**
     * Posted in enableSensors and removed when the external-power write is acknowledged.
     */
    private Runnable mEnableSensorsTimerTask = new Runnable() {
        public void run() {
            Log.w(getLogName(), "Enable Sensors timed out");
            setState(State.ERROR);
        }
    };

    /**
     * Together with mPageSize this sizes mPageArray; for example 8 pages of 16 bytes give a
     * 128-byte buffer.
     */
    private int mTotalNoPages;
    private int mPageSize;

    private byte[] mPageArray;

    /**
     * Builds an unconnected unit; the page buffer is allocated once here and then filled in place
     * on every calibration read.
     */
    public BleMeasuringUnit(BluetoothDevice device, String name, int totalNoPages, int pageSize) {
        super(name, device);
        mListeners = new ArrayList<MeasuringUnitListener>();
        mTotalNoPages = totalNoPages;
        mPageSize = pageSize;
        mPageArray = new byte[(mTotalNoPages) * mPageSize];
    }
    
    /**
     * Reads the extra fields right after the superclass data, in the same order writeToParcel
     * writes them: power flag as 1 or 0, page count, then page size. The connection is not
     * restored; the state starts at UNINITIALIZED and the page walk starts at 0.
     */
    public BleMeasuringUnit(Parcel in) {
        super(in);
        mListeners = new ArrayList<MeasuringUnitListener>();
        mExternalPower = (in.readInt() == 1) ? true : false;
        mTotalNoPages = in.readInt();
        mPageSize = in.readInt();
        mPageArray = new byte[(mTotalNoPages) * mPageSize];
        mStorageKeyWritten = false;
        mPage = 0;
    }

    /**
     * The order here must match the Parcel constructor exactly, or the page count and page size
     * would be read into the wrong fields.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(mExternalPower ? 1 : 0);
        out.writeInt(mTotalNoPages);
        out.writeInt(mPageSize);        
    }
    
    @Override
    public String toString() {
        // Gives, for example, "(name,serial,model)"; serial and model stay at whatever the
        // superclass returns until they have been read from the device.
        StringBuilder strBuild = new StringBuilder(64);
        strBuild.append("(").append(getName());
        strBuild.append(",").append(getSerialNo());
        strBuild.append(",").append(getModelNo()).append(")");
        return strBuild.toString();
    }

    /**
     * Locked so that threads other than the handler thread see the latest state.
     */
    public State getState() {
        synchronized (mStateLock) {
            return mState;
        }
    }
    

    /**
     * Callbacks fired by this class come from code running on the handler thread; storeCache is
     * called only after a full calibration download that was not served from the cache.
     */
    public interface MeasuringUnitListener {
        public void onStateChange(BleMeasuringUnit device, State state);
        public void onBatteryUpdate(BleMeasuringUnit device, int level);
        public void onChargingUpdate(BleMeasuringUnit device, boolean isCharging);
        public void onAccelerometerUpdate(BleMeasuringUnit device, double x, double y, double z);
        public void onInductionUpdate(BleMeasuringUnit device, double a, boolean aNew, double b, boolean bNew);
        public void storeCache(BleMeasuringUnit device);
    }

    /**
     * Null is ignored, and a listener already present (by equals) is not added twice; the contains
     * check runs outside the lock.
     */
    public void registerListener(MeasuringUnitListener listener) {
        if(null != listener) {
            if(!mListeners.contains(listener)) {
                synchronized(mListeners) {
                    mListeners.add(listener);
                }
            }
        }
    }

    /**
     * Removing a listener that is not registered leaves the list unchanged.
     */
    public void unregisterListener(MeasuringUnitListener listener) {
        synchronized(mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * The request takes effect only in CONNECTED, MEASURING or CONTROL_EXTERNAL_POWER; in other
     * states handleEnableSensors just stores the value.
     */
    public void controlMeasuring(boolean externalPower) {
        if (null == mHandler) {
            return;
        }
        Log.v(getLogName(), "controlMeasuring(," + externalPower + ")");
        Message msg = mHandler.obtainMessage(HANDLER_CONTROL_EXT_POWER, new Object[] {externalPower});
        msg.sendToTarget();
    }

    /**
     * The Handler is bound to context.getMainLooper(), so all handling runs on the main thread;
     * the context is passed on for connectGatt.
     */
    public void connect(Context context) {
        Log.v(getLogName(), "connect()");
        if (null == mHandler) {
            mHandlerCallback = new HandlerCallback();
            mHandler = new Handler(context.getMainLooper(), mHandlerCallback);
        }
        Message msg = mHandler.obtainMessage(HANDLER_CONNECT, new Object[] {context});
        msg.sendToTarget();
    }

    /**
     * On the handler thread this closes the gatt and then sets DISCONNECTED. The torn-down
     * callback no longer reaches the handler, so the later link-down event is closed inside the
     * callback.
     */
    public void disconnect() {
        if (null == mHandler) {
            return;
        }
        Log.v(getLogName(), "disconnect()");
        Message msg = mHandler.obtainMessage(HANDLER_DISCONNECT, null);
        msg.sendToTarget();
    }

    /**
     * Each call queues another delayed message, and delivery sets ERROR whatever the state is;
     * removeTimeout cancels all of them at once.
     */
    public void setTimeout(long timeoutInMillis) {
        if (null == mHandler) {
            return;
        }
        Log.v(getLogName(), "setTimeout(," + timeoutInMillis + ")");
        Message msg = mHandler.obtainMessage(HANDLER_TIMEOUT, null);
        mHandler.sendMessageDelayed(msg, timeoutInMillis);
    }
    
    public void removeTimeout() {
        if (null == mHandler) {
            return;
        }
        mHandler.removeMessages(HANDLER_TIMEOUT);
    }

    
    
    /**
     * Unpacks each payload in the order its sender packed it. Returning false for an unknown code
     * lets the Handler fall back to its own handleMessage.
     */
    private class HandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            boolean rval = true;
            switch (msg.what) {
            case HANDLER_CONNECT: {
                Context context = (Context) ((Object[]) msg.obj)[0];
                handleConnect(context);
                break;
            }
            case HANDLER_DISCONNECT: {
                handleDisconnect();
                // Set after handleDisconnect, because handleDisconnect returns at once when the
                // state is already DISCONNECTED.
                setState(State.DISCONNECTED);
                break;
            }
            case HANDLER_CONTROL_EXT_POWER: {
                // The Boolean was autoboxed when packed in controlMeasuring and is unboxed here.
                boolean powerState = (Boolean) ((Object[]) msg.obj)[0];
                handleEnableSensors(powerState);
                break;
            }
            case HANDLER_TIMEOUT: {
                handleTimeout();
                break;
            }
            case HANDLER_CONNECTION_STATE_CHANGE: {
                BluetoothGatt gatt = (BluetoothGatt) ((Object[]) msg.obj)[0];
                // status and newState arrive as boxed Integers.
                int status = (Integer) ((Object[]) msg.obj)[1];
                int newState = (Integer) ((Object[]) msg.obj)[2];

                handleOnConnectionStateChange(gatt, status, newState);
                break;
            }
            case HANDLER_SERVICES_DISCOVERED: {
                BluetoothGatt gatt = (BluetoothGatt) ((Object[]) msg.obj)[0];
                int status = (Integer) ((Object[]) msg.obj)[1];
                handleOnServicesDiscovered(gatt, status);
                break;
            }
            case HANDLER_CHARACTERISTIC_READ: {
                BluetoothGatt gatt = (BluetoothGatt) ((Object[]) msg.obj)[0];
                BluetoothGattCharacteristic ch = (BluetoothGattCharacteristic) ((Object[]) msg.obj)[1];
                int status = (Integer) ((Object[]) msg.obj)[2];
                handleOnCharacteristicRead(gatt, ch, status);
                break;
            }
            case HANDLER_CHARACTERISTIC_WRITE: {
                BluetoothGatt gatt = (BluetoothGatt) ((Object[]) msg.obj)[0];
                BluetoothGattCharacteristic ch = (BluetoothGattCharacteristic) ((Object[]) msg.obj)[1];
                int status = (Integer) ((Object[]) msg.obj)[2];
                handleOnCharacteristicWrite(gatt, ch, status);
                break;
            }
            case HANDLER_CHARACTERISTIC_CHANGED: {
                BluetoothGatt gatt = (BluetoothGatt) ((Object[]) msg.obj)[0];
                BluetoothGattCharacteristic ch = (BluetoothGattCharacteristic) ((Object[]) msg.obj)[1];
                handleOnCharacteristicChanged(gatt, ch);
                break;
            }
            case HANDLER_DESCRIPTOR_WRITE: {
                BluetoothGatt gatt = (BluetoothGatt) ((Object[]) msg.obj)[0];
                BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor) ((Object[]) msg.obj)[1];
                int status = (Integer) ((Object[]) msg.obj)[2];
                handleOnDescriptorWrite(gatt, descriptor, status);
                break;
            }
            default:
                Log.w(getLogName(), "Unknown message type " + msg.what);
                rval = false;

            }
            return rval;
        }
    };

    /**
     * Runs on the Bluetooth stack's threads and only forwards events to the handler thread. The
     * handler is held weakly, and teardown clears it so that events from an abandoned connection
     * close their gatt.
     */
    private class MeasuringUnitGattCallback extends BluetoothGattCallback {

        private WeakReference<Handler> mHandlerReference = new WeakReference<Handler>(null);

        public MeasuringUnitGattCallback(Handler mainThreadHandler) {
            mHandlerReference = new WeakReference<Handler>(mainThreadHandler);
        }

        private Handler getHandler() {
            return mHandlerReference.get();
        }

        /**
         * After this every callback takes the close path, since getHandler returns null.
         */
        public void teardown() {
            mHandlerReference = new WeakReference<Handler>(null);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Each forwarding callback follows this pattern: with no handler the gatt is closed
            // here, otherwise the arguments are posted in the order HandlerCallback reads them.
            Handler h = getHandler();
            if (null == h) {
                Log.w(getLogName(), "Resource leak, cleaning up");
                gatt.close();
            }
            else {
                h.obtainMessage(HANDLER_CONNECTION_STATE_CHANGE, new Object[] { gatt, status, newState }).sendToTarget();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Handler h = getHandler();
            if (null == h) {
                Log.w(getLogName(), "Resource leak, cleaning up");
                gatt.close();
            }
            else {
                h.obtainMessage(HANDLER_SERVICES_DISCOVERED, new Object[] { gatt, status }).sendToTarget();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Handler h = getHandler();
            if (null == h) {
                Log.w(getLogName(), "Resource leak, cleaning up");
                gatt.close();
            }
            else {
                h.obtainMessage(HANDLER_CHARACTERISTIC_READ, new Object[] { gatt, characteristic, status }).sendToTarget();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Handler h = getHandler();
            if (null == h) {
                Log.w(getLogName(), "Resource leak, cleaning up");
                gatt.close();
            }
            else {
                h.obtainMessage(HANDLER_CHARACTERISTIC_WRITE, new Object[] { gatt, characteristic, status }).sendToTarget();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Handler h = getHandler();
            if (null == h) {
                Log.w(getLogName(), "Resource leak, cleaning up");
                gatt.close();
            }
            else {
                h.obtainMessage(HANDLER_CHARACTERISTIC_CHANGED, new Object[] { gatt, characteristic }).sendToTarget();
            }
        }
        
        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Descriptor reads are never forwarded; this only closes the gatt when the handler is
            // gone.
            Handler h = getHandler();
            if (null == h) {
                Log.w(getLogName(), "Resource leak, cleaning up");
                gatt.close();
            }
        }
        
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Handler h = getHandler();
            if (null == h) {
                Log.w(getLogName(), "Resource leak, cleaning up");
                gatt.close();
            }
            else {
                h.obtainMessage(HANDLER_DESCRIPTOR_WRITE, new Object[] { gatt, descriptor, status }).sendToTarget();
            }
        }
        /**
         * Reliable writes, RSSI and MTU changes are ignored.
         */
        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {}
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {}
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {}

    }

    /**
     * A new connection starts only from UNINITIALIZED, DISCONNECTED or ERROR. mState is read
     * without the lock because this runs on the handler thread, the only writer.
     */
    protected void handleConnect(Context context) {
        Log.v(getLogName(), "handleConnect() on thread " + Thread.currentThread().getName());
        switch (mState) {
        case UNINITIALIZED:
        case DISCONNECTED:
        case ERROR:
            setState(State.CONNECTING);
            mRetryCount = 0;
            if (null != mGattCallback) {
                mGattCallback.teardown();
            }
            mGattCallback = new MeasuringUnitGattCallback(mHandler);
            // autoConnect is false, so this is a direct connection attempt to the device.
            getBluetoothDevice().connectGatt(context, false, mGattCallback);
            break;
        default:
            Log.d(getLogName(), "Already connected");
        }
    }

    /**
     * Stops timers, closes the gatt and resets the page walk, but never changes the state; callers
     * set DISCONNECTED or ERROR afterwards. It returns early once DISCONNECTED, so repeated calls
     * after a user disconnect do nothing.
     */
    protected void handleDisconnect() {
        Log.v(getLogName(), "handleDisconnect() on thread " + Thread.currentThread().getName());
        if (State.DISCONNECTED == getState()) {
            return;
        }
        if (null != mGattCallback) {
            mGattCallback.teardown();
            mGattCallback = null;
        }
        // Pending operation timers would otherwise turn the ended connection into ERROR.
        mHandler.removeCallbacks(mPageWriteTimerTask);
        mHandler.removeCallbacks(mContentReadTimerTask);
        mHandler.removeCallbacks(mEnableSensorsTimerTask);
        if (null != mGatt) {
            mGatt.close();
            mGatt = null;
        }
        else {
            Log.w(getLogName(), "Gatt reference was null");
        }
        mPage = 0;
        mStorageKeyWritten = false;
    }

    /**
     * The flag is stored before the state check, so a request made too early still applies when
     * CONTROL_EXTERNAL_POWER is later retried through takeAction.
     */
    protected void handleEnableSensors(boolean externalPower) {
        Log.v(getLogName(), "handleEnableSensors() on thread " + Thread.currentThread().getName());
        mExternalPower = externalPower;
        if ((State.CONNECTED == mState) ||
            (State.MEASURING == mState) ||
            (State.CONTROL_EXTERNAL_POWER == mState)) {
            
            enableSensors(mGatt, externalPower);
        }
        else {
            Log.d(getLogName(), "Got command to control sensors in state " + mState);
        }
    }

    /**
     * Reached through setTimeout; it does not close the connection, it only reports ERROR.
     */
    protected void handleTimeout() {
        Log.v(getLogName(), "handleTimeout() on thread " + Thread.currentThread().getName());
        setState(State.ERROR);
    }

    /**
     * Handles the link result. A success while already DISCONNECTED means the user disconnected
     * during connecting, so that gatt is closed. Otherwise the gatt is kept and discovery starts.
     * A link-down event becomes DISCONNECTED only if the user asked for it; every other outcome
     * closes and reports ERROR.
     */
    protected void handleOnConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.v(getLogName(), "handleOnConnectionStateChange(," + status + ", " + newState + ") on thread " + Thread.currentThread().getName());
        
        if ((newState == BluetoothProfile.STATE_CONNECTED) && (status == BluetoothGatt.GATT_SUCCESS)) {
            if (State.DISCONNECTED == getState()) {
                Log.w(getLogName(), "Got onConnectionStateChange(->STATE_CONNECTED) in DISCONNECTED state, just close it.");
                gatt.close();
            }
            else {
                Log.i(getLogName(), "Connected to " + gatt.getDevice().getAddress());

                mGatt = gatt;
                setState(State.DISCOVERING);
                // Discovery results come back through onServicesDiscovered and then
                // handleOnServicesDiscovered.
                gatt.discoverServices();
                 
                try {
                    Log.v(getLogName(),  "Sleeping...");
                    // This pauses the handler thread for 200 ms, so the services-discovered
                    // message and any other queued messages wait until the sleep ends.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.v(getLogName(), "Gatt Disconnected");
            Log.i(getLogName(), "Disconnected from " + gatt.getDevice().getAddress());
            // handleDisconnect never changes the state itself. The check below is whether
            // DISCONNECTED was already set by a user disconnect; if not, the link was lost
            // unexpectedly and the unit goes to ERROR. A gatt that never connected is not mGatt, so
            // it is closed here.
            if (gatt != mGatt) gatt.close();
            handleDisconnect();
            if (State.DISCONNECTED != getState()) {
                Log.w(getLogName(), "Got onConnectionStateChange(status=" + status + ", newState= " + newState
                        + ") in state " + getState());
                setState(State.ERROR);
            }
            // Correct state, set DISCONNECTED
            else {
                setState(State.DISCONNECTED);
            }
        }
        else if (BluetoothGatt.GATT_FAILURE == newState) {
            Log.w(getLogName(), "Unable to connect");
            if (gatt != mGatt) gatt.close();
            handleDisconnect();
            setState(State.ERROR);
        }
        else if (BluetoothGatt.GATT_CONNECTION_CONGESTED == newState || 133 == status) {
            Log.w(getLogName(), "Unable to connect due to congestion");
            if (gatt != mGatt) gatt.close();
            handleDisconnect();
            setState(State.ERROR);
        }
        else {
            Log.w(getLogName(), "Got onConnectionStateChange(status=" + status + ", newState= " + newState + ") in state "
                    + getState());
            if (gatt != mGatt) gatt.close();
            handleDisconnect();
            setState(State.ERROR);
        }
    }

    /**
     * Takes the next queued step and runs it through takeAction. An empty queue does nothing, so
     * after the four steps queued at discovery have been taken, later calls return at once.
     */
    private void handleQueue(BluetoothGatt gatt) {
    	if(null == mBluetoothTasks) {
    		return;
    	}
    	if(mBluetoothTasks.size() == 0) {
    		return;
    	}
    	State nextState =  mBluetoothTasks.poll();
    	Log.d(getLogName(), "Next task in queue: " + nextState);
    	takeAction(gatt, nextState);
    }
    
    
    /**
     * Queues battery level, model number, serial number and storage key in that order; each read
     * handler calls handleQueue to start the next, and the storage key acknowledgement then starts
     * the calibration walk.
     */
    protected void handleOnServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.v(getLogName(), "handleOnServicesDiscovered(," + status + ") on thread " + Thread.currentThread().getName());
        
        if(null == mBluetoothTasks) {
        	mBluetoothTasks = new LinkedList<BleMeasuringUnit.State>();
        }
        // Steps left over from an earlier connection that ended midway are dropped.
        mBluetoothTasks.clear();

        mBluetoothTasks.add(State.READ_BATTERY_LEVEL);
        mBluetoothTasks.add(State.READ_MODEL_NO);
        mBluetoothTasks.add(State.READ_SERIAL_NO);
        mBluetoothTasks.add(State.WRITE_STORAGE_KEY);
        
    	handleQueue(gatt);
    }

    /**
     * Dispatches on the characteristic UUID. Each branch first checks that the pending state
     * matches; a reply for another step is logged and dropped without advancing. The status
     * argument is only logged, and success is judged from the value.
     */
    protected void handleOnCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.v(getLogName(), "handleOnCharacteristicRead(," + status + ") on thread " + Thread.currentThread().getName());
        if (null == characteristic) {
            Log.w(getLogName(), "Got null characteristic");
            // retry repeats whatever step mState names, since there is no characteristic to tell
            // which reply this was.
            retry(gatt);
        }
        else if (BleBatteryService.BatteryLevelCharacteristic.UUID.equals(characteristic.getUuid())) {
            if (!correctState("Battery level", State.READ_BATTERY_LEVEL)) {
                return;
            }
            Log.d(getLogName(), "Read battery level");
            int batteryLevel = BleBatteryService.BatteryLevelCharacteristic.getLevel(characteristic.getValue());
            // A reading equal to BATTERY_NO_MEASUREMENT counts as a failed read and the same step
            // is repeated.
            if (batteryLevel == BATTERY_NO_MEASUREMENT) {
                retry(gatt);
            }
            else {
                setBatteryLevel(batteryLevel);
                handleQueue(gatt);
            }
        }
        else if (BleDeviceInformationService.SerialNumberCharacteristic.UUID.equals(characteristic.getUuid())) {
            if (!correctState("Serial char", State.READ_SERIAL_NO)) {
                return;
            }
            Log.d(getLogName(), "Read serial number");
            String serialNo = BleDeviceInformationService.SerialNumberCharacteristic.getSerialNo(characteristic);
            // An empty or null serial number is retried the same way; model and revision strings
            // are stored as returned, with no check.
            if (TextUtils.isEmpty(serialNo)) {
                retry(gatt);
            }
            else {
                setSerialNo(serialNo);
                handleQueue(gatt);
            }
        }
        else if (BleDeviceInformationService.ModelNumberCharacteristic.UUID.equals(characteristic.getUuid())) {
            if (!correctState("Model no char", State.READ_MODEL_NO)) {
                return;
            }
            Log.d(getLogName(), "Read model number");
            setModelNo(BleDeviceInformationService.ModelNumberCharacteristic.getModelNo(characteristic));
            handleQueue(gatt);
        }
        else if (BleDeviceInformationService.HardwareRevisionCharacteristic.UUID.equals(characteristic.getUuid())) {
            if (!correctState("Hardware rev char", State.READ_HARDWARE_REVISION)) {
                return;
            }
            Log.d(getLogName(), "Read hardware revision");
            setHardwareRevision(BleDeviceInformationService.HardwareRevisionCharacteristic.getHardwareRevision(characteristic));
            handleQueue(gatt);
        }
        else if (BleDeviceInformationService.FirmwareRevisionCharacteristic.UUID.equals(characteristic.getUuid())) {
            if (!correctState("Firmware rev", State.READ_FIRMWARE_REVISION)) {
                return;
            }
            Log.d(getLogName(), "Read firmware revision");
            setFirmwareRevision(BleDeviceInformationService.FirmwareRevisionCharacteristic.getFirmwareRevision(characteristic));
            handleQueue(gatt);
        }
        else if (BleControlService.SubsystemHwVersionCharacteristic.UUID.equals(characteristic.getUuid())) {
            if (!correctState("Subsystem hardware rev", State.READ_SUB_HARDWARE_REVISION)) {
                return;
            }
            Log.d(getLogName(), "Read subsystem hardware revision");
            setSubHardwareRevision(BleControlService.SubsystemHwVersionCharacteristic.getSubsystemHwRevision(characteristic));
            handleQueue(gatt);
        }
        else if (BleControlService.SubsystemSwVersionCharacteristic.UUID.equals(characteristic.getUuid())) {
            if (!correctState("Subsystem firmware rev", State.READ_SUB_FIRMWARE_REVISION)) {
                return;
            }
            Log.d(getLogName(), "Read subsystem firmware revision");
            setSubFirmwareRevision(BleControlService.SubsystemSwVersionCharacteristic.getSubsystemSwRevision(characteristic));
            handleQueue(gatt);
        }
        else if (BleStorageService.ContentCharacteristic.UUID.equals(characteristic.getUuid())) {
            // The timer is cancelled before the state check, so even a reply that arrives late
            // still stops it.
            mHandler.removeCallbacks(mContentReadTimerTask);
            if (!correctState("Content char", State.READ_CALIBRATION_DATA)) {
                return;
            }
            byte[] data = characteristic.getValue();
            // A missing value or a wrong length re-indexes the same page; this path does not go
            // through retry, so it does not raise mRetryCount.
            if(null == data || mPageSize != data.length) {
                Log.w(getLogName(), "Problem reading data, re-reading!");
                writePage(gatt, mPage);
                return;
            }
            Log.d(getLogName(), "Read content page of " + characteristic.getValue().length + " bytes");
            // Copies the page to its slot; for example page 2 with 16-byte pages fills bytes 32 to
            // 47.
            System.arraycopy(data, 0, mPageArray, mPage * mPageSize, mPageSize);
            // With cached calibration data, the device pages are walked in full and then compared
            // with verifyCalibrationData. A match keeps the cache; a mismatch clears it and
            // restarts at page 0, and that second walk then takes the uncached branch and stores
            // fresh data.
            if (hasCalibrationData()) {
                if (hasReadAllPages(mPage)) {
                    if (verifyCalibrationData(mPageArray)) {
                        Log.d(getLogName(), "Cached calibration data checks out. Using that");
                        try {
                            // Sets START_LISTENING_FOR_BATTERY; the battery descriptor
                            // acknowledgement then continues to startListeningForSensor.
                            startListeningForBattery(gatt);
                        } catch (BleException e) {
                            e.printStackTrace();
                            setState(State.ERROR);
                        }
                        handleQueue(gatt);
                    }
                    else {
                        Log.w(getLogName(), "Cached version is outdated. Going to read everything");
                        clearCalibrationData();
                        mPage = 0;
                        writePage(gatt, mPage);
                    }
                }
                else {
                    mPage = getNextPageIndex(mPage);
                    writePage(gatt, mPage);
                }
            }
            // Not been cached
            else {
                // On a fresh download the buffer is stored, external power is switched on and
                // listeners are asked to cache the unit. The power write is acknowledged after the
                // state has moved to START_LISTENING_FOR_BATTERY, so that acknowledgement fails
                // its state check and changes nothing unless the state has meanwhile become
                // CONTROL_EXTERNAL_POWER.
                if (hasReadAllPages(mPage)) {
                    setCalibrationData(mPageArray);
                    BleControlService.ExternalPowerCharacteristic.write(gatt, true);
                    List<MeasuringUnitListener> listeners;
                    synchronized (mListeners) {
                        listeners = new ArrayList<MeasuringUnitListener>(mListeners);
                    }
                    for (MeasuringUnitListener listener : listeners) {
                        listener.storeCache(this);
                    }
                    try {
                        startListeningForBattery(gatt);
                    } catch (BleException e) {
                        e.printStackTrace();
                        setState(State.ERROR);
                    }
                    handleQueue(gatt);

                }
                else {
                    mPage = getNextPageIndex(mPage);
                    writePage(gatt, mPage);
                }
            }
        }
        else if (BleControlService.ChargingStatusCharacteristic.UUID.equals(characteristic.getUuid())) {
            if (!correctState("Charging status", State.READ_CHARGING_STATUS)) {
                return;
            }
            setIsCharging(BleControlService.ChargingStatusCharacteristic.isCharging(characteristic));
            handleQueue(gatt);
        }
    }

    /**
     * Three write acknowledgements drive the flow. The storage key starts the page walk at 0, a
     * page-index write leads to the content read, and an external-power write settles the state as
     * MEASURING or CONNECTED.
     */
    protected void handleOnCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.v(getLogName(), "handleOnCharacteristicWrite(," + status + ") on thread " + Thread.currentThread().getName());

        if (null == characteristic) {
            Log.w(getLogName(), "Got null characteristic");
            retry(gatt);
        }
        else {
            UUID characteristicUUID = characteristic.getUuid();
            if (BleStorageService.KeyCharacteristic.UUID.equals(characteristicUUID)) {
                if ( !correctState("Storage key write", State.WRITE_STORAGE_KEY)) {
                    return;
                }
                Log.d(getLogName(), "Wrote storage key");
                mStorageKeyWritten = true;
                // The state must be READ_CALIBRATION_DATA before the first page write, because
                // both the page acknowledgement and the content reply are checked against it.
                setState(State.READ_CALIBRATION_DATA);
                mPage = 0;
                writePage(gatt, mPage);
            }
            else if (BleStorageService.PageCharacteristic.UUID.equals(characteristicUUID)) {
                mHandler.removeCallbacks(mPageWriteTimerTask);
                if ( !correctState("Storage page write", State.READ_CALIBRATION_DATA)) {
                    return;
                }
                Log.d(getLogName(), "Indexed page " + mPage);
                readContent(gatt);
            }
            else if(BleControlService.ExternalPowerCharacteristic.UUID.equals(characteristicUUID)) {
                mHandler.removeCallbacks(mEnableSensorsTimerTask);
                if ( !correctState("External power write", State.CONTROL_EXTERNAL_POWER)) {
                    return;
                }
                // The value carried by the acknowledgement decides the outcome: true means
                // MEASURING, false means CONNECTED.
                if (BleControlService.ExternalPowerCharacteristic.read(characteristic)) {
                    setState(State.MEASURING);
                }
                else {
                    setState(State.CONNECTED);
                }
            }
        }
    }

    /**
     * Notifications carry no state check, so after subscribing, battery and charging updates are
     * applied in any state; other UUIDs are ignored here.
     */
    protected void handleOnCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Log.v(getLogName(), "handleOnCharacteristicChanged() on thread " + Thread.currentThread().getName());
        if (null == characteristic) {
            Log.w(getLogName(), "Got null characteristic");
            return;
        }
        UUID characteristicUUID = characteristic.getUuid();
        final byte[] data = characteristic.getValue();
        if (BleBatteryService.BatteryLevelCharacteristic.UUID.equals(characteristicUUID)) {
            setBatteryLevel(BleBatteryService.BatteryLevelCharacteristic.getLevel(data));
        }
        else if (BleControlService.ChargingStatusCharacteristic.UUID.equals(characteristicUUID)) {
            setIsCharging(BleControlService.ChargingStatusCharacteristic.isCharging(data));
        }        
    }

    /**
     * Only the battery level descriptor acknowledgement moves the sequence on, to the subclass
     * sensor subscription; the charging status descriptor acknowledgement matches no branch and is
     * ignored.
     */
    protected void handleOnDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.v(getLogName(), "handleOnDescriptorWrite(,," + status + ") on thread " + Thread.currentThread().getName());
        if (null == descriptor || null == descriptor.getCharacteristic()) {
            Log.w(getLogName(), "Got null descriptor or characteristic");
            retry(gatt);
        }
        else {
            UUID characteristicUUID = descriptor.getCharacteristic().getUuid();
            
            if(BleBatteryService.BatteryLevelCharacteristic.UUID.equals(characteristicUUID)) {
                if( !correctState("Battery level desc write", State.START_LISTENING_FOR_BATTERY)) {
                    return;
                }
                Log.d(getLogName(), "Listening for battery");
                startListeningForSensor(gatt);
            }
        }
    }

    /**
     * Repeats the step named by mState. The fourth call in one connection closes the gatt and
     * reports ERROR.
     */
    protected void retry(BluetoothGatt gatt) {
        mRetryCount++;
        Log.w(getLogName(), "Retry no " + mRetryCount);
        if (mRetryCount > MAX_RETRY_COUNT) {
            Log.w(getLogName(), "Maximum no of retries reached!");
            handleDisconnect();
            setState(State.ERROR);
        }
        takeAction(gatt, mState);
    }

    /**
     * Each step state maps to the request that produces it. READ_CALIBRATION_DATA resumes at the
     * current mPage. States that have no request, such as CONNECTING, CONNECTED or MEASURING, fall
     * to the default branch, which disconnects and sets ERROR.
     */
    protected void takeAction(BluetoothGatt gatt, State action) {
        Log.d(getLogName(), "takeAction(, " + action + ")");
        switch (action) {
        case READ_BATTERY_LEVEL:
            readBatteryLevel(gatt);
            break;
        case READ_CHARGING_STATUS:
            readChargingStatus(gatt);
            break;
        case READ_SERIAL_NO:
            readSerialNo(gatt);
            break;
        case READ_MODEL_NO:
            readModelNo(gatt);
            break;
        case READ_HARDWARE_REVISION:
            readHardwareRevision(gatt);
            break;
        case READ_FIRMWARE_REVISION:
            readFirmwareRevision(gatt);
            break;
        case READ_SUB_HARDWARE_REVISION:
            readSubHardwareRevision(gatt);
            break;
        case READ_SUB_FIRMWARE_REVISION:
            readSubFirmwareRevision(gatt);
            break;
        case WRITE_STORAGE_KEY:
            writeStorageKey(gatt);
            break;
        case READ_CALIBRATION_DATA:
            writePage(gatt, mPage);
            break;
        case CONTROL_EXTERNAL_POWER:
            enableSensors(gatt, mExternalPower);
            break;
        case START_LISTENING_FOR_BATTERY:
            try {
                startListeningForBattery(gatt);
            } catch (BleException e) {
                e.printStackTrace();
                setState(State.ERROR);
            }
            break;
        case START_LISTENING_FOR_SENSOR:
            startListeningForSensor(gatt);
            break;
        case START_LISTENING_FOR_ACCELEROMETER:
            startListeningForAccelerometer(gatt);
            break;
        default:
            Log.w(getLogName(), "Unable to retry in state " + mState);
            handleDisconnect();
            setState(State.ERROR);
        }
    }
    
    /**
     * The storage key acknowledgement is accepted only in WRITE_STORAGE_KEY, and this class never
     * sets that state itself, so writeStorageKey must set it before writing.
     * startListeningForSensor runs once the battery notification descriptor is written.
     */
    protected abstract void writeStorageKey(BluetoothGatt gatt);
    protected abstract void startListeningForSensor(BluetoothGatt gatt);
    protected abstract void startListeningForAccelerometer(BluetoothGatt gatt);
    
    
    /**
     * Each read helper sets its state before sending the request so that the reply passes
     * correctState. If the request throws, the state becomes ERROR and the gatt is closed.
     */
    protected void readBatteryLevel(BluetoothGatt gatt) {
        Log.v(getLogName(), "readBatteryLevel() on thread " + Thread.currentThread().getName());
        setState(State.READ_BATTERY_LEVEL);
        try {
            BleBatteryService.BatteryLevelCharacteristic.read(gatt);
        } catch (BleException e) {
            Log.w(getLogName(), "Error while trying to read battery level", e);
            setState(State.ERROR);
            gatt.close();
        }
    }

    /**
     * Unlike the other reads, a failure here is only logged; the state stays READ_CHARGING_STATUS
     * and no reply will come to advance it.
     */
    protected void readChargingStatus(BluetoothGatt gatt) {
        Log.v(getLogName(), "readChargingStatus() on thread " + Thread.currentThread().getName());
        setState(State.READ_CHARGING_STATUS);
        try {
            BleControlService.ChargingStatusCharacteristic.read(gatt);
        } catch (BleException e) {
            Log.w(getLogName(), "Error while trying to read charging status", e);
        }
    }

    protected void readSerialNo(BluetoothGatt gatt) {
        Log.v(getLogName(), "readSerialNo() on thread " + Thread.currentThread().getName());
        setState(State.READ_SERIAL_NO);
        try {
            BleDeviceInformationService.SerialNumberCharacteristic.read(gatt);
        } catch (BleException e) {
            Log.w(getLogName(), "Error while trying to read serial number", e);
            setState(State.ERROR);
            gatt.close();
        }
    }

    protected void readModelNo(BluetoothGatt gatt) {
        Log.v(getLogName(), "readModelNo() on thread " + Thread.currentThread().getName());
        setState(State.READ_MODEL_NO);
        try {
            BleDeviceInformationService.ModelNumberCharacteristic.read(gatt);
        } catch (BleException e) {
            Log.w(getLogName(), "Error while trying to read model number", e);
            setState(State.ERROR);
            gatt.close();
        }
    }

    protected void readHardwareRevision(BluetoothGatt gatt) {
        Log.v(getLogName(), "readHardwareRevision() on thread " + Thread.currentThread().getName());
        setState(State.READ_HARDWARE_REVISION);
        try {
            BleDeviceInformationService.HardwareRevisionCharacteristic.read(gatt);
        } catch (BleException e) {
            Log.w(getLogName(), "Error while trying to read hardware revision", e);
            setState(State.ERROR);
            gatt.close();
        }
    }

    protected void readFirmwareRevision(BluetoothGatt gatt) {
        Log.v(getLogName(), "readFirmwareRevision() on thread " + Thread.currentThread().getName());
        setState(State.READ_FIRMWARE_REVISION);
        try {
            BleDeviceInformationService.FirmwareRevisionCharacteristic.read(gatt);
        } catch (BleException e) {
            Log.w(getLogName(), "Error while trying to read firmware revision", e);
            setState(State.ERROR);
            gatt.close();
        }
    }

    protected void readSubHardwareRevision(BluetoothGatt gatt) {
        Log.v(getLogName(), "readSubHardwareRevision() on thread " + Thread.currentThread().getName());
        setState(State.READ_SUB_HARDWARE_REVISION);
        try {
            BleControlService.SubsystemHwVersionCharacteristic.read(gatt);
        } catch (BleException e) {
            Log.w(getLogName(), "Error while trying to read subsystem hardware revision", e);
            setState(State.ERROR);
            gatt.close();
        }
    }

    protected void readSubFirmwareRevision(BluetoothGatt gatt) {
        Log.v(getLogName(), "readSubFirmwareRevision() on thread " + Thread.currentThread().getName());
        setState(State.READ_SUB_FIRMWARE_REVISION);
        try {
            BleControlService.SubsystemSwVersionCharacteristic.read(gatt);
        } catch (BleException e) {
            Log.w(getLogName(), "Error while trying to read subsystem firmware revision", e);
            setState(State.ERROR);
            gatt.close();
        }
    }

    /**
     * The timer is posted before the write so that even an immediate acknowledgement finds it to
     * cancel. The acknowledgement then triggers readContent, whose reply fills the page at mPage;
     * a throwing write goes to retry.
     */
    protected void writePage(BluetoothGatt gatt, int page) {
        Log.v(getLogName(), "writePage(, " + mPage + ") on thread " + Thread.currentThread().getName());
        try {
            mHandler.postDelayed(mPageWriteTimerTask, OPERATION_TIMEOUT);
            BleStorageService.PageCharacteristic.write(gatt, page);
        } catch (BleException e) {
            retry(gatt);
        }
    }

    /**
     * Same pattern for reading the selected page's content; its reply is handled in the content
     * branch of handleOnCharacteristicRead.
     */
    protected void readContent(BluetoothGatt gatt) {
        Log.v(getLogName(), "readContent() on thread " + Thread.currentThread().getName());
        try {
            mHandler.postDelayed(mContentReadTimerTask, OPERATION_TIMEOUT);
            BleStorageService.ContentCharacteristic.read(gatt);
        } catch (BleException e) {
            retry(gatt);
        }
    }

    /**
     * Any pending timer is removed before a new one is posted, so repeated requests leave only one
     * timer running, which expires OPERATION_TIMEOUT after the latest request.
     */
    protected void enableSensors(BluetoothGatt gatt, boolean externalPower) {
        Log.v(getLogName(), "enableSensors(" + externalPower + ") on thread " + Thread.currentThread().getName());
        setState(State.CONTROL_EXTERNAL_POWER);
        mHandler.removeCallbacks(mEnableSensorsTimerTask);
        mHandler.postDelayed(mEnableSensorsTimerTask, OPERATION_TIMEOUT);
        BleControlService.ExternalPowerCharacteristic.write(gatt, externalPower);
    }

    /**
     * Turns on both battery and charging notifications. An exception is passed up, and each caller
     * turns it into ERROR.
     */
    protected void startListeningForBattery(BluetoothGatt gatt) throws BleException {
        Log.v(getLogName(), "startListeningForBattery() on thread " + Thread.currentThread().getName());
        setState(State.START_LISTENING_FOR_BATTERY);
        BleBatteryService.BatteryLevelCharacteristic.startListening(gatt);
        BleControlService.ChargingStatusCharacteristic.startListening(gatt);
    }


    /**
     * Reads and writes the state under the lock, but notifies outside it on a copy of the listener
     * list. Setting the current state again notifies no one, so listeners see each change once.
     */
    protected void setState(State newState) {
    	Log.d(getLogName(), "setState(" + newState + ")");
    	State prevState;
        synchronized (mStateLock) {
            prevState = mState;
        }
        if (prevState != newState) {
            Log.i(getLogName(), prevState + " -> " + newState);
            synchronized (mStateLock) {
                mState = newState;
            }
            List<MeasuringUnitListener> listeners;
            synchronized (mListeners) {
                listeners = new ArrayList<MeasuringUnitListener>(mListeners);
            }
            for (MeasuringUnitListener listener : listeners) {
                listener.onStateChange(this, newState);
            }
        }
    }

    /**
     * A mismatch logs both states and returns false; callers then drop the event without retrying.
     */
    protected boolean correctState(String eventDescription, State state) {
        if (getState() != state) {
            Log.w(getLogName(), "Got unexpected event " + eventDescription + " during state " + getState() + " expected state " + state);
            return false;
        }
        return true;
    }
    
    /**
     * Linear search by exact, case-sensitive string match on the Bluetooth address; returns null
     * for an empty set, a null address or no match.
     */
    public static MeasuringUnit getDeviceFromSet(Set<MeasuringUnit> devices, String address) {
        if((devices.size() == 0) || (null == address)) {
            return null;
        }
        for(MeasuringUnit device : devices) {
            if(address.equals(device.getBluetoothDevice().getAddress())) {
                return device;
            }
        }
        return null;
    }
    
    
    /**
     * Logs the service, characteristic and descriptor UUID tree at debug level, indented by depth.
     */
    private void logServices(List<BluetoothGattService> services) {
        for (BluetoothGattService service : services) {
            Log.d(getLogName(), "-----------------");
            Log.d(getLogName(), "Service " + service.getUuid());
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                Log.d(getLogName(), "   Characteristics " + characteristic.getUuid());
                for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                    Log.d(getLogName(), "      Descriptor " + descriptor.getUuid());
                }
            }
        }        
    }
    
    /**
     * Listeners get getBatteryLevel() after the superclass has stored the value, not the raw
     * argument.
     */
    @Override
    protected void setBatteryLevel(int batteryLevel) {
        super.setBatteryLevel(batteryLevel);
        List<MeasuringUnitListener> listeners;
        synchronized (mListeners) {
            listeners = new ArrayList<MeasuringUnitListener>(mListeners);
        }
        for (MeasuringUnitListener listener : listeners) {
            listener.onBatteryUpdate(this, getBatteryLevel());
        }
    }
    
    /**
     * As with the battery level, listeners get the stored value read back through isCharging().
     */
    @Override
    protected void setIsCharging(boolean isCharging) {
        super.setIsCharging(isCharging);
        List<MeasuringUnitListener> listeners;
        synchronized (mListeners) {
            listeners = new ArrayList<MeasuringUnitListener>(mListeners);
        }
        for (MeasuringUnitListener listener : listeners) {
            listener.onChargingUpdate(this, isCharging());
        }
    }
}
