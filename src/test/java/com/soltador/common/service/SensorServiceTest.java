/*
 * Robolectric tests that bind to SensorService in-process and register listeners that record
 * connection states, calibrated units and sensor values. They drive the service's own looper
 * together with the main looper in 50 ms steps of simulated time. Tksa11 units talk to a UnitGatt
 * helper that answers with a given calibration block and records which pages are read, while the
 * demo unit needs no Bluetooth. The tests cover connecting, the calibration cache, notifications
 * reaching listeners, timeouts, failed and interrupted connections, and the end of the service
 * thread.
 */
package com.soltador.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.soltador.ble.BleBatteryService;
import com.soltador.ble.BleTksa11SensorService;
import com.soltador.calculation.calibration.AccelerometerCalibrator;
import com.soltador.calculation.calibration.ParcelCacheHelper;
import com.soltador.calculation.calibration.ProximityCalibrator;
import com.soltador.calculation.calibration.Tksa11CalibrationData;
import com.soltador.common.measuringunit.BleMeasuringUnit;
import com.soltador.common.measuringunit.Demo;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.measuringunit.Tksa11;
import com.soltador.tksa11.measure.DeviceInductionHelper;
import com.soltador.tksa11.measure.DeviceRotationHelper;
import com.soltador.tksa11.measure.IToleranceLimitListener;
import com.soltador.tksa11.measure.MeasureState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The demo states time their moves with System.currentTimeMillis, which follows Robolectric's clock only
 * in instrumented classes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.soltador.common.service.state")
public class SensorServiceTest {
    /**
     * Induction, accelerometer and battery values in arrival order; copy-on-write lists so
     * callbacks can add while the test reads.
     */
    private final List<Object> mEvents = new CopyOnWriteArrayList<>();
    private final List<SensorState> mStates = new CopyOnWriteArrayList<>();
    /**
     * volatile since the calibration callback may run on a thread other than the test's.
     */
    private volatile MeasuringUnit mCalibrated;
    private ISensorService mService;
    private Looper mServiceLooper;

    @Before
    public void bind() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SensorService.class);
        // create runs onCreate; the binder from onBind is registered with the shadow application
        // so bindService connects to this same instance.
        SensorService service = Robolectric.buildService(SensorService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SensorService.class),
                service.onBind(intent));
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                mService = ISensorService.Stub.asInterface(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Idling the main looper delivers onServiceConnected, so mService is set before the
        // registrations below use it.
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the private mHandler by reflection to get the looper of the service's own thread,
        // which run must idle as well.
        Field handler = SensorService.class.getDeclaredField("mHandler");
        handler.setAccessible(true);
        mServiceLooper = ((Handler) handler.get(service)).getLooper();

        mService.registerConnectionListener(new IConnectionListener.Stub() {
            @Override
            public void onConnectionStatus(SensorState state) {
                mStates.add(state);
            }

            @Override
            public void onCalibrationData(DeviceType deviceType, MeasuringUnit unit) {
                mCalibrated = unit;
            }
        });
        mService.registerInductionListener(new IInductionListener.Stub() {
            @Override
            public void onInductionValue(double a, boolean aNew, double b, boolean bNew) {
                mEvents.add(Arrays.asList(a, b));
            }
        });
        mService.registerAccelerometerListener(DeviceType.MOVABLE, new IAccelerometerListener.Stub() {
            @Override
            public void onAccelerometerValue(double x, double y, double z) {
                mEvents.add(Arrays.asList(x, y, z));
            }
        });
        mService.registerBatteryListener(new IBatteryListener.Stub() {
            @Override
            public void onBatteryLevel(DeviceType deviceType, int level) {
                mEvents.add(level);
            }

            @Override
            public void onChargingStatus(DeviceType deviceType, boolean isCharging) {
            }
        });
        // Settles the work caused by registration, including the first IDLE state, before each
        // test starts.
        run(0);
    }

    /**
     * Lets time pass in steps, running the service's thread and the main thread.
     */
    private void run(long millis) {
        // Runs millis/50 + 1 steps, so run(0) still idles once; run(500), for example, runs 11
        // steps and moves the clock 550 ms. Each step idles both loopers three times, so work
        // passed back and forth between them settles before time moves on.
        for (long step = 0; step <= millis; step += 50) {
            for (int i = 0; i < 3; i++) {
                shadowOf(mServiceLooper).idle();
                shadowOf(Looper.getMainLooper()).idle();
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        }
    }

    /**
     * Two phases: the service first issues its connection request, then UnitGatt attaches to the
     * unit's device and serves block.
     */
    private UnitGatt connect(Tksa11 unit, byte[] block) throws Exception {
        UnitGatt gatt = new UnitGatt(block);
        mService.connect(unit, null);
        run(0);
        gatt.attach(unit.getBluetoothDevice());
        run(0);
        return gatt;
    }

    @Test
    public void demoUnitConnectsAndFindsEachClockPosition() throws Exception {
        DeviceRotationHelper rotation = new DeviceRotationHelper();
        DeviceInductionHelper induction = new DeviceInductionHelper();
        mService.registerAccelerometerListener(DeviceType.MOVABLE, rotation);
        mService.registerInductionListener(induction);
        Demo demo = new Demo();
        mService.connect(demo, null);
        run(0);
        // IDLE arrived before connect and CONNECTING follows at once; the demo needs about half a
        // second of clock to report CONNECTED and its calibration.
        assertEquals(Arrays.asList(SensorState.IDLE, SensorState.CONNECTING), mStates);
        run(500);
        assertEquals(Arrays.asList(SensorState.IDLE, SensorState.CONNECTING, SensorState.CONNECTED), mStates);
        assertSame(demo, mCalibrated);

        // The helpers are given the demo's own calibration data so that its raw values become
        // rolls and distances.
        Tksa11CalibrationData calibration = demo.getCalibrationData();
        induction.setCalibrator(new ProximityCalibrator(calibration.getAlignmentData()));
        rotation.setCalibrator(new AccelerometerCalibrator(calibration.getAccelerometerData()));
        List<IToleranceLimitListener.State> tolerance = new CopyOnWriteArrayList<>();
        induction.addListener(new IToleranceLimitListener() {
            @Override
            public void onToleranceLimitReached(Class source, State state) {
                tolerance.add(state);
            }

            @Override
            public void onNewMeasurementState(MeasureState state) {
            }

            @Override
            public void onMeasurementComplete() {
            }
        });
        induction.start();
        rotation.start();
        MeasureState[] positions = {MeasureState.MeasureNineOClock, MeasureState.MeasureTwelveOClock,
                MeasureState.MeasureThreeOClock};
        // For each position the helpers get the target state, the service plays the matching demo
        // event (the 9, 12 and 3 o'clock requests are consecutive constants), and 3.5 s pass; the
        // roll must then lie within 5 degrees of the target and the last tolerance state must not
        // be STOP.
        for (int i = 0; i < positions.length; i++) {
            induction.onNewMeasurementState(positions[i]);
            rotation.onNewMeasurementState(positions[i]);
            mService.onDemoEvent(SensorService.DEMO_REQUEST_9_O_CLOCK_FOUND + i);
            run(3500);
            assertEquals(positions[i].getTargetRoll(), rotation.getMeasuredRoll(), Math.toRadians(5));
            assertNotNull(tolerance.get(tolerance.size() - 1));
            assertNotEquals(IToleranceLimitListener.State.STOP, tolerance.get(tolerance.size() - 1));
        }
    }

    @Test
    public void tksa11ConnectsAndItsCachedCopyRereadsOnlyTimestampPages() throws Exception {
        Tksa11 unit = new Tksa11(UnitGatt.device());
        UnitGatt gatt = connect(unit, UnitGatt.block(100));
        assertEquals(Arrays.asList(SensorState.IDLE, SensorState.CONNECTING, SensorState.CONNECTED), mStates);
        assertSame(unit, mCalibrated);
        assertEquals(UnitGatt.SERIAL, unit.getSerialNo());
        assertEquals(UnitGatt.MODEL, unit.getModelNo());
        assertEquals(80, unit.getBatteryLevel());
        assertTrue(unit.getCalibrationData().doesTimestampsMatch(new Tksa11CalibrationData(UnitGatt.block(100))));
        // A unit with no cached calibration reads all eleven pages, 0 to 10.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10), gatt.mPages);

        mService.disconnect();
        run(0);
        // Disconnecting stored the unit in the parcel cache; its cached copy, when reconnected
        // against the same block, reads only pages 0 and 4 and still ends CONNECTED.
        MeasuringUnit cached = new ParcelCacheHelper<MeasuringUnit>()
                .retrieveCache(RuntimeEnvironment.getApplication(), MeasuringUnit.CREATOR).iterator().next();
        gatt = connect((Tksa11) cached, UnitGatt.block(100));
        assertEquals(Arrays.asList(0, 4), gatt.mPages);
        assertEquals(BleMeasuringUnit.State.CONNECTED, ((Tksa11) cached).getState());
        assertSame(cached, mCalibrated);
    }

    @Test
    public void outdatedCacheRereadsAllPages() throws Exception {
        Tksa11 unit = new Tksa11(UnitGatt.device());
        // Calibration from block 100 against a unit serving block 200: pages 0 and 4 are read, the
        // timestamps differ, and all eleven pages follow.
        unit.setCalibrationData(UnitGatt.block(100));
        UnitGatt gatt = connect(unit, UnitGatt.block(200));
        assertEquals(Arrays.asList(0, 4, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10), gatt.mPages);
        assertEquals(BleMeasuringUnit.State.CONNECTED, unit.getState());
        assertTrue(unit.getCalibrationData().doesTimestampsMatch(new Tksa11CalibrationData(UnitGatt.block(200))));
    }

    @Test
    public void controlLaserMeasuresAndNotificationsReachListeners() throws Exception {
        Tksa11 unit = new Tksa11(UnitGatt.device());
        UnitGatt gatt = connect(unit, UnitGatt.block(100));
        // Switching the laser on moves the unit to MEASURING; each notification then reaches its
        // listener, the floats as doubles and the battery byte as level 42.
        mService.controlLaser(unit, true);
        run(0);
        assertEquals(BleMeasuringUnit.State.MEASURING, unit.getState());

        gatt.notify(BleTksa11SensorService.UUID, BleTksa11SensorService.InductiveCharacteristic.UUID,
                UnitGatt.floats(1.5f, 2.5f));
        gatt.notify(BleTksa11SensorService.UUID, BleTksa11SensorService.AccelerometerCharacteristic.UUID,
                UnitGatt.floats(0.25f, 0.5f, -1f));
        gatt.notify(BleBatteryService.UUID, BleBatteryService.BatteryLevelCharacteristic.UUID, new byte[] {42});
        run(0);
        assertEquals(Arrays.asList(Arrays.asList(1.5, 2.5), Arrays.asList(0.25, 0.5, -1.0), 42), mEvents);
    }

    @Test
    public void silentUnitTimesOutToErrorAndServiceReconnects() throws Exception {
        Tksa11 unit = new Tksa11(UnitGatt.device());
        List<BleMeasuringUnit.State> unitStates = new CopyOnWriteArrayList<>();
        unit.registerListener(new BleMeasuringUnit.MeasuringUnitListener() {
            @Override
            public void onStateChange(BleMeasuringUnit device, BleMeasuringUnit.State state) {
                unitStates.add(state);
            }

            @Override
            public void onBatteryUpdate(BleMeasuringUnit device, int level) {
            }

            @Override
            public void onChargingUpdate(BleMeasuringUnit device, boolean isCharging) {
            }

            @Override
            public void onAccelerometerUpdate(BleMeasuringUnit device, double x, double y, double z) {
            }

            @Override
            public void onInductionUpdate(BleMeasuringUnit device, double a, boolean aNew, double b, boolean bNew) {
            }

            @Override
            public void storeCache(BleMeasuringUnit device) {
            }
        });
        UnitGatt gatt = new UnitGatt(UnitGatt.block(100));
        // A silent UnitGatt never answers: within 1 s the unit reaches ERROR and the service falls
        // back to IDLE, and a second later it is CONNECTING again on its own.
        gatt.mSilent = true;
        mService.connect(unit, null);
        run(0);
        gatt.attach(unit.getBluetoothDevice());
        run(1000);
        assertTrue(unitStates.toString(), unitStates.contains(BleMeasuringUnit.State.ERROR));
        assertEquals(Arrays.asList(SensorState.IDLE, SensorState.CONNECTING, SensorState.IDLE), mStates);
        run(1000);
        assertEquals(SensorState.CONNECTING, mStates.get(mStates.size() - 1));
        assertEquals(BleMeasuringUnit.State.CONNECTING, unit.getState());
    }

    @Test
    public void failedConnectionClosesItsGatt() throws Exception {
        Tksa11 unit = new Tksa11(UnitGatt.device());
        mService.connect(unit, null);
        run(0);
        // Status 133 with STATE_DISCONNECTED is fed straight into the gatt callback as a failed
        // connection, and the service must close that gatt.
        BluetoothGatt gatt = shadowOf(unit.getBluetoothDevice()).getBluetoothGatts().get(0);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        run(0);
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void disconnectWhilePagingStaysDisconnected() throws Exception {
        Tksa11 unit = new Tksa11(UnitGatt.device());
        UnitGatt gatt = new UnitGatt(UnitGatt.block(100));
        gatt.mSilent = true;
        mService.connect(unit, null);
        run(0);
        gatt.attach(unit.getBluetoothDevice());
        // After 100 ms the silent unit is still reading calibration data; a disconnect then must
        // hold for 1.5 s, longer than the timeout above, without a reconnect.
        run(100);
        assertEquals(BleMeasuringUnit.State.READ_CALIBRATION_DATA, unit.getState());
        mService.disconnect();
        run(1500);
        assertEquals(BleMeasuringUnit.State.DISCONNECTED, unit.getState());
    }

    @Test
    public void readSequenceCutShortStartsAgainOnReconnect() throws Exception {
        Tksa11 unit = new Tksa11(UnitGatt.device());
        UnitGatt gatt = new UnitGatt(UnitGatt.block(100));
        // With this serial value the read sequence does not finish within a second and the unit is
        // back to CONNECTING; a new UnitGatt attached later must read all pages again from 0.
        gatt.mSerial = "";
        mService.connect(unit, null);
        run(0);
        gatt.attach(unit.getBluetoothDevice());
        run(1000);
        assertEquals(BleMeasuringUnit.State.CONNECTING, unit.getState());
        gatt = new UnitGatt(UnitGatt.block(100));
        gatt.attach(unit.getBluetoothDevice());
        run(1000);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10), gatt.mPages);
        assertEquals(BleMeasuringUnit.State.CONNECTED, unit.getState());
        assertEquals(UnitGatt.SERIAL, unit.getSerialNo());
    }

    @Test
    public void destroyedServiceEndsItsThread() throws Exception {
        // Built without binding; destroying the service must end its handler thread, which the
        // test waits up to 2 s for.
        ServiceController<SensorService> controller = Robolectric.buildService(SensorService.class).create();
        Field handler = SensorService.class.getDeclaredField("mHandler");
        handler.setAccessible(true);
        Thread thread = ((Handler) handler.get(controller.get())).getLooper().getThread();
        controller.destroy();
        thread.join(2000);
        assertFalse(thread.isAlive());
    }
}
