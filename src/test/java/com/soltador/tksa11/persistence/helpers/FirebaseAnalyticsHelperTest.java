/*
 * Checks that FirebaseAnalyticsHelper fills the start event from the measuring unit's serial
 * number and from two default shared preferences. It also checks that sending a report event with
 * an empty Tksa11Report runs through.
 */
package com.soltador.tksa11.persistence.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.soltador.common.analytics.MeasurementApi;
import com.soltador.common.measuringunit.Demo;
import com.soltador.tksa11.objects.Tksa11Report;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirebaseAnalyticsHelperTest {

    @Test
    public void startAndReportEventsGoToFirebase() {
        Application app = RuntimeEnvironment.getApplication();
        Demo unit = new Demo();
        unit.setSerialNo("D-1");
        FirebaseAnalyticsHelper helper = new FirebaseAnalyticsHelper(app);

        // commit writes synchronously, so sendStart reads these values. The assertions show that
        // the start time and hardware flag reach the bundle from here.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("MeasurementStartTimeKey", 1234)
                .putBoolean("UsedHardwareKey", true).commit();
        Bundle start = new Bundle();
        // The caller's bundle is filled in place, which is why start is read after the call.
        helper.sendStart(unit, FirebaseAnalytics.getInstance(app), start);
        assertEquals("D-1", start.getString(MeasurementApi.DEVICE_SERIAL));
        assertEquals(1234, start.getLong(FirebaseAnalyticsHelper.MEASUREMENT_START_TIME));
        assertTrue(start.getBoolean(FirebaseAnalyticsHelper.USES_HARDWARE));

        Bundle report = new Bundle();
        report.putInt(FirebaseAnalyticsHelper.REPORT_COUNT, 1);
        // Nothing is asserted about the report event; the test only needs sendReport and any
        // main-looper work it posts to finish without throwing.
        helper.sendReport(report, new Tksa11Report());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
