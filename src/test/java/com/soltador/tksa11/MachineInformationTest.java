/*
 * These Robolectric tests drive a demo measurement's machine screen and the distance and tolerance
 * screens it opens for a result. Each test first calls startDemo, which goes through the report
 * list's new-measurement menu and demo button and keeps the built MeasureActivity in mMeasure.
 * open taps a card, checks which screen it requested, builds that screen from the captured intent
 * and keeps the request in mRequest. close presses a button on that screen and hands its result
 * code and intent back to mMeasure through the same request, so every close must follow an open.
 * The checks read the Machine of the application's ongoing measurement and the default shared
 * preferences.
 */
package com.soltador.tksa11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.soltador.objects.Machine;
import com.soltador.tksa11.util.GlobalVariables;
import com.soltador.utilities.ImageHelper;
import com.soltador.utilities.ValueFormatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Locale;

/**
 * A new measurement's machine screen and the distance and tolerance screens it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class MachineInformationTest {
    /**
     * Default preferences of the test application. Tests seed keys such as "c_to_m" before
     * startDemo so the machine screen loads them, and later read back what the screens wrote.
     */
    private SharedPreferences mPrefs;
    /**
     * Set by startDemo. machine(), open and close all dereference it, so startDemo has to run
     * first.
     */
    private MeasureActivity mMeasure;

    @Before
    public void setUp() {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The formatter keeps one unit for the whole process, so it is reset to metric for each
        // test; the tolerance test switches units itself afterwards.
        ValueFormatter.setUnit(RuntimeEnvironment.getApplication(), ValueFormatter.DisplayUnit.METRIC);
    }

    /** Starts a demo measurement from the launcher: new measurement, then the demo button. */
    private MeasureActivity startDemo() {
        ReportListActivity launcher = Robolectric.buildActivity(ReportListActivity.class).setup().get();
        shadowOf(launcher).clickMenuItem(R.id.new_measurement);
        // Runs the work posted by the menu click so the demo button is on screen before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        launcher.findViewById(R.id.demo_mode_button).performClick();
        // Robolectric records the launcher's startActivity instead of running it, so the captured
        // intent is built into a MeasureActivity and taken through create, start and resume.
        mMeasure = Robolectric.buildActivity(MeasureActivity.class, shadowOf(launcher).getNextStartedActivity())
                .setup().get();
        return mMeasure;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Machine machine() {
        // Reads the Machine live from the application, so it reflects whatever the last returned
        // screen stored.
        return ((Tksa11Application) mMeasure.getApplication()).getOngoingMeasurement().getMachine();
    }

    /**
     * The request captured by the last open. close replies to it so MeasureActivity sees the
     * request it actually made.
     */
    private ShadowActivity.IntentForResult mRequest;

    /** Taps the card and sets up the screen it asked for. */
    private <T extends Activity> T open(int cardId, Class<T> type) {
        mMeasure.findViewById(cardId).performClick();
        mRequest = shadowOf(mMeasure).getNextStartedActivityForResult();
        // Fails early if the card started a different screen, because buildActivity below would
        // build the given type whatever the intent names.
        assertEquals(type.getName(), mRequest.intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, mRequest.intent).setup().get();
        // Lets 500 ms of delayed posts on the new screen run before the test edits its views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return screen;
    }

    /** Hands the screen's result back to the machine screen. */
    private Intent close(Activity screen, int buttonId) {
        screen.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The button must have finished the screen; otherwise the result read next may not be
        // final.
        assertTrue(screen.isFinishing());
        Intent result = shadowOf(screen).getResultIntent();
        // Delivers the result to MeasureActivity with the original request intent and the screen's
        // own result code.
        shadowOf(mMeasure).receiveResult(mRequest.intent, shadowOf(screen).getResultCode(), result);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void demoShowsReportFromSettingsWithStoredDistancesAndTolerances() {
        // Distances are stored as float metres and tolerances as strings. For example, c_to_m 0.15
        // should appear as "150" mm below.
        mPrefs.edit().putString("company", "Acme").putString("operator", "Ann")
                .putFloat("c_to_m", 0.15f).putFloat("m_to_f1", 0.2f).putFloat("f1_to_f2", 0.3f)
                .putString("shaft_rpm", "3000-4000").putString("angle_tolerance_error", "0.0006")
                .putString("offset_tolerance_error", "0.00004").commit();
        startDemo();
        assertTrue(GlobalVariables.isDemoMode);
        assertEquals("Acme", ((Tksa11Application) mMeasure.getApplication()).getOngoingMeasurement().getCompany().getCompany());
        assertEquals("Ann", ((Tksa11Application) mMeasure.getApplication()).getOngoingMeasurement().getCompany().getOperator());
        assertEquals("150", text(mMeasure, R.id.length_one));
        assertEquals("200", text(mMeasure, R.id.length_two));
        assertEquals("300", text(mMeasure, R.id.length_three));
        assertEquals("3000-4000", text(mMeasure, R.id.speed));
        // The angle tolerance 0.0006 is shown as "0.06", which is 100 times the stored value. The
        // offset 0.00004 m is shown as "0.04" mm.
        assertEquals("0.06", text(mMeasure, R.id.angular_error));
        assertEquals("0.04", text(mMeasure, R.id.offset));
        assertTrue(text(mMeasure, R.id.offset_title).endsWith("(mm)"));
        // The machine keeps the raw 0.0006 from preferences; the scaling is only for display.
        assertEquals(0.0006, machine().getAcceptableAngleTolerance(), 1e-12);
    }

    @Test
    public void editedDistancesReturnInMetresToMachineAndPreferences() {
        startDemo();
        // The fields on the distances screen take millimetres.
        EditDistancesActivity screen = open(R.id.distances, EditDistancesActivity.class);
        ((TextView) screen.findViewById(R.id.length_c_to_m)).setText("150");
        ((TextView) screen.findViewById(R.id.length_m_to_f1)).setText("200");
        ((TextView) screen.findViewById(R.id.length_f1_to_f2)).setText("300");
        close(screen, R.id.done_button);
        // 150 typed comes back as 0.15 on the machine, so the distances screen divides by 1000
        // before returning.
        assertEquals(0.15, machine().getLengthCToM(), 1e-6);
        assertEquals(0.2, machine().getLengthMToF1(), 1e-6);
        assertEquals(0.3, machine().getLengthF1ToF2(), 1e-6);
        // The same metres are also written to preferences as floats.
        assertEquals(0.15f, mPrefs.getFloat("c_to_m", 0), 1e-6);
        assertEquals(0.2f, mPrefs.getFloat("m_to_f1", 0), 1e-6);
        assertEquals(0.3f, mPrefs.getFloat("f1_to_f2", 0), 1e-6);
        assertEquals("300", text(mMeasure, R.id.length_three));
    }

    @Test
    public void chosenSpeedRowReturnsItsAngleAndTheDisplayUnitsOffset() {
        // Set before startDemo so every screen in this test formats in imperial mils.
        ValueFormatter.setUnit(RuntimeEnvironment.getApplication(), ValueFormatter.DisplayUnit.IMPERIAL_MILS);
        startDemo();
        EditTolerancesActivity screen = open(R.id.tolerances, EditTolerancesActivity.class);
        ListView list = screen.findViewById(R.id.tolerances_list);
        // Clicks row 3 together with its child view; that row carries speed "3000-4000" and angle
        // 0.0006.
        list.performItemClick(list.getChildAt(3), 3, 3);
        close(screen, R.id.done_button);
        assertEquals("3000-4000", machine().getToleranceRpm());
        assertEquals(0.0006, machine().getAcceptableAngleTolerance(), 1e-12);
        // In mils the row's offset is 0.0000508 m, exactly 2 mils of 25.4 µm each, and that value
        // replaces the metric offset in both the machine and preferences.
        assertEquals(0.0000508, machine().getAcceptableOffsetTolerance(), 1e-12);
        assertEquals(0.0000508, Double.parseDouble(mPrefs.getString("offset_tolerance_error", null)), 1e-12);
        // In this unit the angle 0.0006 is shown as "0.60", which is 1000 times the stored value.
        assertEquals("0.60", text(mMeasure, R.id.angular_error));
        assertEquals("2.0", text(mMeasure, R.id.offset));

        // The system default in a metric country takes the metric offset.
        Locale.setDefault(Locale.GERMANY);
        ValueFormatter.setUnit(RuntimeEnvironment.getApplication(), ValueFormatter.DisplayUnit.SYSTEM_DEFAULT);
        screen = open(R.id.tolerances, EditTolerancesActivity.class);
        list = screen.findViewById(R.id.tolerances_list);
        list.performItemClick(list.getChildAt(3), 3, 3);
        close(screen, R.id.done_button);
        // The US locale is restored before the checks, so later tests get it even if an assertion
        // fails.
        Locale.setDefault(Locale.US);
        // The same row now returns the metric offset 0.00004 instead of 0.0000508.
        assertEquals(0.00004, machine().getAcceptableOffsetTolerance(), 1e-12);
    }

    @Test
    public void customAngleIsKeptForTheNextVisit() {
        startDemo();
        EditTolerancesActivity screen = open(R.id.tolerances, EditTolerancesActivity.class);
        ((TextView) screen.findViewById(R.id.custom_angular_error_title_edit)).setText("5");
        // Lets delayed handling of the typed custom angle run before Done is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        close(screen, R.id.done_button);
        // A typed angle selects the custom row. The 5 entered becomes 0.05, the inverse of the
        // factor 100 used for metric display.
        assertEquals("Custom", machine().getToleranceRpm());
        assertEquals(0.05, machine().getAcceptableAngleTolerance(), 1e-12);

        screen = open(R.id.tolerances, EditTolerancesActivity.class);
        ListView list = screen.findViewById(R.id.tolerances_list);
        // On the second visit the custom row at list position 6 shows "5.00", which was restored
        // from what the first Done saved.
        assertEquals("5.00", ((TextView) list.getChildAt(6).findViewById(R.id.angular_error_title)).getText().toString());
        Intent result = close(screen, R.id.done_button);
        // Pressing Done again without touching the list returns the custom row unchanged.
        assertEquals("Custom", EditTolerancesActivity.getSpeed(result.getExtras()));
        assertEquals(0.05, EditTolerancesActivity.getAngularError(result.getExtras()), 1e-12);
    }

    @Test
    public void backWithoutChoosingReturnsTheFirstRow() {
        startDemo();
        // Back without choosing a row still returns a result.
        Intent result = close(open(R.id.tolerances, EditTolerancesActivity.class), R.id.tolerances_back_button);
        // The first row holds speed "0000-1000", angle 0.001 and offset 0.00013.
        assertEquals("0000-1000", EditTolerancesActivity.getSpeed(result.getExtras()));
        assertEquals(0.001, EditTolerancesActivity.getAngularError(result.getExtras()), 1e-12);
        assertEquals(0.00013, EditTolerancesActivity.getOffsetError(result.getExtras()), 1e-12);

        // Saved by a Done press that had no row chosen.
        mMeasure.getSharedPreferences("mypref", Context.MODE_PRIVATE).edit()
                .putInt("CUSTOM_TOLERANCES_SELECTED_POSITION", -1).commit();
        // With the stored position set to -1, back still falls back to the first row instead of
        // using that index.
        result = close(open(R.id.tolerances, EditTolerancesActivity.class), R.id.tolerances_back_button);
        assertEquals("0000-1000", EditTolerancesActivity.getSpeed(result.getExtras()));
        assertEquals(0.00013, EditTolerancesActivity.getOffsetError(result.getExtras()), 1e-12);
        // The fallback row also reaches the machine.
        assertEquals(0.00013, machine().getAcceptableOffsetTolerance(), 1e-12);
    }

    @Test
    public void softFootCardViewsTheCopiedPdfThroughTheFileProvider() {
        startDemo();
        // The soft foot card starts a plain view intent, not a request for a result.
        mMeasure.findViewById(R.id.soft_foot).performClick();
        Intent intent = shadowOf(mMeasure).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/pdf", intent.getType());
        // The PDF goes out as a content URI under the app's FileProvider authority, with read
        // permission granted to the viewer.
        assertEquals("content", intent.getData().getScheme());
        assertEquals("com.soltador.tksa11.provider", intent.getData().getAuthority());
        assertTrue(intent.getData().getPath().endsWith("softfoot.pdf"));
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void pickedPhotoIsStoredAndShownOnTheMachine() {
        startDemo();
        mMeasure.findViewById(R.id.company_logo_text).performClick();
        ShadowActivity.IntentForResult request = shadowOf(mMeasure).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        Uri uri = Uri.parse("content://photos/1");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encodes a real 40×30 PNG so the screen has valid image bytes to decode.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The shadow content resolver returns these bytes when the screen opens the picked URI.
        shadowOf(mMeasure.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(mMeasure).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertNotNull(machine().getThumbnail());
        // The machine's photo data names a file that generateFullPath resolves, and that file must
        // exist.
        assertTrue(new File(ImageHelper.generateFullPath(mMeasure, machine().getPhotoData())).exists());
        assertEquals(View.VISIBLE, mMeasure.findViewById(R.id.delete_button).getVisibility());
    }
}
