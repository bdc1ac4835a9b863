/*
 * These Robolectric tests open settings from the report list's menu and find the settings views on
 * that same activity. They check that company and operator survive destroying and rebuilding the
 * activity, that a picked logo is saved and its deletion can be undone, and that choosing thou
 * changes the shared formatter. Others check that a Bluetooth LE scan lists supported units,
 * reading the serial over the UnitGatt fake or from the parcel cache, and that starting a new
 * measurement keeps the stationary unit. resetDisplayUnit restores the system default after each
 * test because the formatter is shared across tests.
 */
package com.soltador.tksa11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.soltador.calculation.calibration.ParcelCacheHelper;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.measuringunit.Tksa11;
import com.soltador.common.service.UnitGatt;
import com.soltador.utilities.FontLoader;
import com.soltador.utilities.ImageHelper;
import com.soltador.utilities.ValueFormatter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The controller from the latest openSettings, kept so a test can destroy the activity and
     * open settings again.
     */
    private ActivityController<ReportListActivity> mController;

    /** The formatter is one per process: later tests start from the default unit again. */
    @After
    public void resetDisplayUnit() {
        ValueFormatter.setUnit(RuntimeEnvironment.getApplication(), ValueFormatter.DisplayUnit.SYSTEM_DEFAULT);
    }

    private ReportListActivity openSettings() {
        mController = Robolectric.buildActivity(ReportListActivity.class).setup();
        shadowOf(mController.get()).clickMenuItem(R.id.settings);
        // Runs the work posted by the menu click so the settings views are present.
        shadowOf(Looper.getMainLooper()).idle();
        return mController.get();
    }

    private static String text(ReportListActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static BluetoothAdapter adapter() {
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        // The adapter must be enabled before a scan can report results.
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    private static void advertise(BluetoothDevice device) {
        // Each advertisement is a scan result with RSSI -60 and no scan record.
        shadowOf(adapter().getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0L));
    }

    @Test
    public void companyAndOperatorAreKeptAcrossARestart() {
        ReportListActivity activity = openSettings();
        ((EditText) activity.findViewById(R.id.company_text)).setText("Acme Pumps");
        ((EditText) activity.findViewById(R.id.operator_text)).setText("Ann");
        // No save is pressed; the typed text must be stored by the time the activity is destroyed.
        mController.pause().stop().destroy();

        activity = openSettings();
        assertEquals("Acme Pumps", text(activity, R.id.company_text));
        assertEquals("Ann", text(activity, R.id.operator_text));
    }

    @Test
    public void pickedLogoIsStoredAndItsRemovalUndone() {
        // Granted before settings open so the logo flow is not stopped by a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ReportListActivity activity = openSettings();
        activity.findViewById(R.id.company_logo_text).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The result carries a bitmap in the "data" extra rather than a URI.
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, photo);
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Only the file name is kept under company_logo_file; generateFullPath turns it into a
        // path.
        String logo = prefs.getString("company_logo_file", "");
        assertTrue(new File(ImageHelper.generateFullPath(activity, logo)).isFile());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.delete_button).getVisibility());

        activity.findViewById(R.id.delete_button).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.delete_button).getVisibility());
        // The undo action is found by its text anywhere in the content view.
        FontLoader.getTextViewBasedOnText(activity.getString(R.string.undo), activity.findViewById(android.R.id.content)).performClick();
        // Lets 5 s of delayed posts run; both the stored name and the file must still be there
        // afterwards.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(logo, prefs.getString("company_logo_file", ""));
        assertTrue(new File(ImageHelper.generateFullPath(activity, logo)).isFile());
    }

    @Test
    public void imperialThouIsShownAndUsedByTheFormatter() {
        ReportListActivity activity = openSettings();
        activity.findViewById(R.id.unit).performClick();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // "Imperial (thou)" is the fourth choice, at index 3.
        assertEquals("Imperial (thou)", choices.getAdapter().getItem(3));
        choices.performItemClick(null, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Imperial (thou)", text(activity, R.id.unit_text));
        // 0.0001 m is 0.1 mm, or 3.937 thou, shown to one decimal as "3.9 thou" with the unit
        // added because the flag is true.
        assertEquals("3.9 thou", ValueFormatter.getInstance(null).fromOffsetValue(0.0001, true));
    }

    @Test
    public void scanListsSupportedUnitsReadOverGattThenOffersPullToRefresh() {
        BluetoothDevice unit = UnitGatt.device();
        // A second device that is advertised but is not a supported unit.
        BluetoothDevice other = adapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(other).setName("Heart rate");
        advertise(unit);
        advertise(other);

        ReportListActivity activity = openSettings();
        activity.findViewById(R.id.tksa11_hardware).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The fake GATT on the unit's device answers the settings screen's serial read.
        new UnitGatt(UnitGatt.block(100)).attach(unit);
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(android.R.id.list);
        // Both devices are listed, but only the supported one is read over GATT and labelled with
        // its serial.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("TKSA 11 - " + UnitGatt.SERIAL,
                ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        assertTrue(shadowOf(other).getBluetoothGatts().isEmpty());

        // After 20 s of looper time, the pull-to-refresh hint is shown.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pull_to_refresh).getVisibility());
    }

    @Test
    public void cachedUnitIsListedWithoutReconnectingAndChosenAsStationary() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothDevice device = UnitGatt.device();
        Tksa11 cached = new Tksa11(device);
        cached.setSerialNo("4711");
        // The unit is cached with serial 4711 before settings open, so the scan can take the
        // serial from the cache.
        new ParcelCacheHelper<MeasuringUnit>().storeCache(app, Collections.singleton(cached));
        advertise(device);

        ReportListActivity activity = openSettings();
        activity.findViewById(R.id.tksa11_hardware).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals("TKSA 11 - 4711", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        // No GATT connection is made for a unit found in the cache.
        assertTrue(shadowOf(device).getBluetoothGatts().isEmpty());

        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The chosen unit's serial is shown as the stationary unit.
        assertEquals("4711", text(activity, R.id.tksa11_hardware_text));
    }

    @Test
    public void newMeasurementFromSettingsStartsTheDemoAndKeepsTheStationaryUnit() {
        ReportListActivity activity = openSettings();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // apply writes asynchronously, but reads through the same SharedPreferences object see the
        // new value at once.
        prefs.edit().putString("device_stationary", "4711").apply();
        shadowOf(activity).clickMenuItem(R.id.new_measurement);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.demo_mode_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MeasureActivity.class.getName(), started.getComponent().getClassName());
        // Starting the demo leaves the stationary unit setting unchanged.
        assertEquals("4711", prefs.getString("device_stationary", ""));
    }
}
