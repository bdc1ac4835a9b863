/*
 * These Robolectric tests run whole measurements the way the app does, with a real SensorService
 * bound through the shadow application. bindService creates the service, registers its binder for
 * bindService, takes the looper of its private handler and starts the report list. measureOn
 * starts MeasureActivity as the launcher does and presses Done. run and runUntil then advance the
 * service looper, the main looper and the shadow clock in 50 ms steps, sleeping briefly so the
 * real threads progress, while page, subtitle, text and colour read the fragment currently shown.
 * leave destroys the activity, so every test must call measureOn to set mController.
 */
package com.soltador.tksa11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.soltador.calculation.ShaftCalculation;
import com.soltador.common.fragment.ShowInfoFragment;
import com.soltador.common.measuringunit.BleMeasuringUnit;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.measuringunit.Tksa11;
import com.soltador.common.service.SensorService;
import com.soltador.common.service.UnitGatt;
import com.soltador.objects.Machine;
import com.soltador.objects.MeasurementResult;
import com.soltador.tksa11.measure.DeviceMeasureManager;
import com.soltador.tksa11.measure.fragment.HorizontalResultFragment;
import com.soltador.tksa11.measure.fragment.MeasurementControlFragment;
import com.soltador.tksa11.measure.fragment.MeasurementSelectionFragment;
import com.soltador.tksa11.measure.fragment.VerticalResultFragment;
import com.soltador.tksa11.objects.Tksa11Report;
import com.soltador.tksa11.persistence.dao.Tksa11DetailsDAO;
import com.soltador.utilities.ValueFormatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * A measurement from the launcher through the sensor service, as the app binds it. The demo states
 * time their moves with System.currentTimeMillis, which follows Robolectric's clock only in
 * instrumented classes; the measure manager's filter and live threads run in real time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.soltador.common.service.state")
public class MeasurementRunTest {
    /**
     * run idles this looper so the messages the service posts to itself are handled.
     */
    private Looper mServiceLooper;
    private ReportListActivity mLauncher;
    private ActivityController<MeasureActivity> mController;
    private MeasureActivity mMeasure;

    @Before
    public void bindService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ValueFormatter.setUnit(app, ValueFormatter.DisplayUnit.METRIC);
        Intent intent = new Intent(app, SensorService.class);
        // The service is only created, not started; the activity reaches it solely through the
        // binding below.
        SensorService service = Robolectric.buildService(SensorService.class, intent).create().get();
        // Any bindService call for this component now receives this service's binder, so the
        // activity and the test share one service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SensorService.class),
                service.onBind(intent));
        // The handler field is private, so it is read by reflection to obtain the service's
        // looper.
        Field handler = SensorService.class.getDeclaredField("mHandler");
        handler.setAccessible(true);
        mServiceLooper = ((Handler) handler.get(service)).getLooper();
        mLauncher = Robolectric.buildActivity(ReportListActivity.class).setup().get();
    }

    /** Stops the measure manager's threads and disconnects the unit. */
    @After
    public void leave() {
        // Needs mController from measureOn.
        mController.pause().stop().destroy();
    }

    /** Lets time pass in steps on the service's thread, the main thread and the real threads. */
    private void run(long millis) throws InterruptedException {
        // The range includes millis, so run(0) does one step and run(100) does three, at 0, 50 and
        // 100, moving the clock 150 ms in total.
        for (long step = 0; step <= millis; step += 50) {
            // Both loopers are idled three times in turn, because a message on one may post new
            // work to the other.
            for (int i = 0; i < 3; i++) {
                shadowOf(mServiceLooper).idle();
                shadowOf(Looper.getMainLooper()).idle();
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            // A 10 ms real sleep per step gives the manager's real-time threads a chance to run.
            Thread.sleep(10);
        }
    }

    private void runUntil(BooleanSupplier condition) throws InterruptedException {
        // Makes at most 200 calls of run(50), each two steps or 100 ms of clock, so about 20 s of
        // clock before the assertion fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            run(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Starts the measurement the launcher way and presses Done on the machine screen. */
    private void measureOn(MeasuringUnit unit) throws InterruptedException {
        MeasureActivity.startActivity(mLauncher, unit);
        mController = Robolectric.buildActivity(MeasureActivity.class, shadowOf(mLauncher).getNextStartedActivity());
        mMeasure = mController.setup().get();
        mMeasure.findViewById(R.id.done_button).performClick();
        // One step, so the Done click's posted work runs.
        run(0);
    }

    private Fragment page() {
        return mMeasure.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private String subtitle() {
        // String.valueOf turns a null subtitle into "null" instead of throwing.
        return String.valueOf(((androidx.appcompat.widget.Toolbar) mMeasure.findViewById(R.id.toolbar)).getSubtitle());
    }

    private String text(int id) {
        return ((TextView) page().getView().findViewById(id)).getText().toString();
    }

    private int colour(int id) {
        // Assumes the view's background is a plain ColorDrawable.
        return ((ColorDrawable) page().getView().findViewById(id).getBackground()).getColor();
    }

    /** Records at 9, 12 and 3 o'clock; the button is enabled only once the unit is there. */
    private void recordAtEachPosition(int[] subtitles) throws InterruptedException {
        for (int subtitle : subtitles) {
            // Waits until the toolbar shows the instruction for this position.
            runUntil(() -> subtitle().equals(mMeasure.getString(subtitle)));
            View record = page().getView().findViewById(R.id.record_button);
            run(300);
            // 300 ms after the position shows, recording must still be blocked, because the unit
            // has not reached it yet.
            assertFalse(record.isEnabled());
            runUntil(record::isEnabled);
            record.performClick();
        }
        // Gives the last recording time to be processed.
        run(100);
    }

    private Tksa11Report ongoing() {
        return ((Tksa11Application) mMeasure.getApplication()).getOngoingMeasurement();
    }

    private static void assertSameResult(MeasurementResult expected, MeasurementResult actual) {
        assertEquals(expected.getHorizontalAngle(), actual.getHorizontalAngle(), 1e-12);
        assertEquals(expected.getHorizontalOffset(), actual.getHorizontalOffset(), 1e-12);
        assertEquals(expected.getVerticalAngle(), actual.getVerticalAngle(), 1e-12);
        assertEquals(expected.getVerticalOffset(), actual.getVerticalOffset(), 1e-12);
    }

    @Test
    public void demoMeasurementRunsWholeAndSavesBothResults() throws Exception {
        // A null unit starts the demo.
        measureOn(null);
        int[] positions = {R.string.NavMeasurePos1Key, R.string.NavMeasurePos2Key, R.string.NavMeasurePos3Key};
        recordAtEachPosition(positions);

        assertTrue(page() instanceof MeasurementSelectionFragment);
        int green = mMeasure.getResources().getColor(R.color.green_mid);
        // As found is out of tolerance, so Align is highlighted green and Done is not.
        assertEquals(green, colour(R.id.align_button));
        assertNotEquals(green, colour(R.id.done_button));
        MeasurementResult asFound = ongoing().getResultAsFound();
        Field manager = MeasureActivity.class.getDeclaredField("mMeasureManager");
        manager.setAccessible(true);
        // The manager is private, so its calculation is read by reflection. Its angles must match
        // the stored as-found values exactly.
        ShaftCalculation calculation = ((DeviceMeasureManager) manager.get(mMeasure)).getShaftCalculation();
        assertEquals(calculation.getVerticalAngle(), asFound.getVerticalAngle(), 0);
        assertEquals(calculation.getHorizontalAngle(), asFound.getHorizontalAngle(), 0);
        Machine machine = ongoing().getMachine();
        assertTrue(Math.abs(asFound.getVerticalAngle()) > machine.getAcceptableAngleTolerance()
                || Math.abs(asFound.getVerticalOffset()) > machine.getAcceptableOffsetTolerance());

        page().getView().findViewById(R.id.align_button).performClick();
        run(100);
        assertTrue(page() instanceof VerticalResultFragment);
        // The shim moves use front = offset + angle × (C-M + M-F1) and back = front + angle ×
        // F1-F2. For example, offset 0.0001, angle 0.001 and lengths 0.15, 0.2, 0.3 give a front
        // of 0.00045 and a back of 0.00075.
        double front = asFound.getVerticalOffset()
                + asFound.getVerticalAngle() * (machine.getLengthCToM() + machine.getLengthMToF1());
        double back = front + asFound.getVerticalAngle() * machine.getLengthF1ToF2();
        // The absolute value is compared, formatted without its unit suffix.
        assertEquals(ValueFormatter.getInstance(null).fromOffsetValue(Math.abs(front), false), text(R.id.left_shim_move));
        assertEquals(ValueFormatter.getInstance(null).fromOffsetValue(Math.abs(back), false), text(R.id.right_shim_move));

        page().getView().findViewById(R.id.done_button).performClick();
        run(500);
        assertTrue(page() instanceof HorizontalResultFragment);
        String move = text(R.id.left_shim_move);
        run(2000);
        // After 2 s the horizontal move text has changed, so the shown value is live.
        assertNotEquals(move, text(R.id.left_shim_move));

        page().getView().findViewById(R.id.done_button).performClick();
        // A second pass of all three positions records the as-corrected result.
        recordAtEachPosition(positions);
        assertEquals(mMeasure.getString(R.string.NavResultAsCorrectedKey), subtitle());
        assertEquals(green, colour(R.id.done_button));
        MeasurementResult corrected = ongoing().getResultAsCorrected();
        // The demo's corrected run must be inside both tolerances on both axes.
        assertTrue(Math.abs(corrected.getVerticalAngle()) < machine.getAcceptableAngleTolerance()
                && Math.abs(corrected.getHorizontalAngle()) < machine.getAcceptableAngleTolerance());
        assertTrue(Math.abs(corrected.getVerticalOffset()) < machine.getAcceptableOffsetTolerance()
                && Math.abs(corrected.getHorizontalOffset()) < machine.getAcceptableOffsetTolerance());

        page().getView().findViewById(R.id.done_button).performClick();
        // Done saves the report and opens EditReportActivity for a result.
        ShadowActivity.IntentForResult edit = shadowOf(mMeasure).getNextStartedActivityForResult();
        assertEquals(EditReportActivity.class.getName(), edit.intent.getComponent().getClassName());
        Tksa11Report sent = EditReportActivity.getReport(edit.intent.getExtras());
        // The database row is loaded by the sent report's id, to check that both results were
        // stored before editing.
        Cursor cursor = new Tksa11DetailsDAO(mMeasure).one(null, sent.getId());
        Tksa11Report stored = new Tksa11Report(cursor);
        cursor.close();
        assertSameResult(asFound, stored.getResultAsFound());
        assertSameResult(corrected, stored.getResultAsCorrected());
        assertSameResult(corrected, sent.getResultAsCorrected());

        sent.setNotes("Aligned");
        // The edited report returns under the "report" extra; its notes must be saved and the
        // measurement closed.
        shadowOf(mMeasure).receiveResult(edit.intent, Activity.RESULT_OK, new Intent().putExtra("report", sent));
        assertTrue(mMeasure.isFinishing());
        cursor = new Tksa11DetailsDAO(mMeasure).one(null, sent.getId());
        assertEquals("Aligned", new Tksa11Report(cursor).getNotes());
        cursor.close();
        ListView list = mLauncher.findViewById(android.R.id.list);
        // The launcher's list reloads in the background until the one saved report appears.
        runUntil(() -> list.getAdapter().getCount() == 1);
    }

    @Test
    public void tksa11UnitReachesTheFirstRecordStepWithSensorsOn() throws Exception {
        Tksa11 unit = new Tksa11(UnitGatt.device());
        UnitGatt gatt = new UnitGatt(UnitGatt.block(100));
        measureOn(unit);
        // The fake GATT is attached to the unit's device after the measurement has started.
        gatt.attach(unit.getBluetoothDevice());
        runUntil(() -> subtitle().equals(mMeasure.getString(R.string.NavMeasurePos1Key)));
        assertTrue(page() instanceof MeasurementControlFragment);
        // When the first record step is reached, the unit is already measuring.
        assertEquals(BleMeasuringUnit.State.MEASURING, unit.getState());
        // The serial read from the unit is copied into the ongoing report.
        assertEquals(UnitGatt.SERIAL, ongoing().getSerialDeviceUnitM());

        shadowOf(mMeasure).clickMenuItem(R.id.info);
        // The info screen is a platform fragment, so the platform fragment manager's pending
        // transactions are run.
        mMeasure.getFragmentManager().executePendingTransactions();
        View info = mMeasure.getFragmentManager().findFragmentByTag(ShowInfoFragment.TAG).getView();
        assertEquals(UnitGatt.SERIAL, ((TextView) info.findViewById(R.id.serial_number)).getText().toString());
        info.findViewById(R.id.share_button).performClick();
        // Share starts a chooser, and the send intent travels inside it as EXTRA_INTENT.
        Intent share = shadowOf(mMeasure).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(
                mMeasure.getString(R.string.InfoScreenSerialNumberTitle) + ": " + UnitGatt.SERIAL + "\n"));
    }
}
