/*
 * Sends TKSA11 usage data to Firebase Analytics. sendStart reads measurement timings, counts and a
 * hardware flag stored in the app's default SharedPreferences. It passes them, with the caller's
 * unit, analytics instance and bundle, to a MeasurementApi that sends them. sendReport logs a
 * report_information event with the given bundle through the instance created in the constructor.
 */
package com.soltador.tksa11.persistence.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.soltador.common.analytics.AnalyticsHelper;
import com.soltador.common.analytics.MeasurementApi;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.tksa11.objects.Tksa11Report;
import com.soltador.utilities.Log;

public class FirebaseAnalyticsHelper {
    /* Reporting event names. */
    public static final String REPORT_INFORMATION = "report_information";
    public static final String ADJUSTMENT_INFORMATION = "adjustment_information";

    /* Reporting counts. */
    public static String REPORT_COUNT = "report_count";
    public static String MACHINES_COUNT = "machines_count";
    public static String QR_CODES_COUNT = "qr_codes_count";
    public static String SIGNED_REPORT_COUNT = "signed_report_count";

    /* Reporting times. */
    public static String MEASUREMENT_START_TIME = "measurement_start_time";
    public static String AS_FOUND_TIME = "as_found_time";
    public static String AS_CORRECTED_TIME = "as_corrected_time";
    public static String REPORT_DATE = "report_date";

    /* Reporting adjustment data. */
    public static String VERTICAL_ADJUSTMENT_TIME = "vertical_adjustment_time";
    public static String HORIZONTAL_ADJUSTMENT_TIME = "horizontal_adjustment_time";
    public static String AS_FOUND_COUNT = "as_foud_count";
    public static String AS_CORRECTED_COUNT = "as_corrected_count";
    public static String USES_HARDWARE = "uses_hardware";

    private Context mContext;
    private FirebaseAnalytics mFirebaseAnalytics;
    private static AnalyticsHelper sAnalyticsHelper;

    public FirebaseAnalyticsHelper(Context context) {
        this.mContext = context;
        // FirebaseAnalytics.getInstance supplies the instance that sendReport logs through.
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
    }

    /**
     * Uses the caller's FirebaseAnalytics instance, not the one built in the constructor.
     */
    public void sendStart(MeasuringUnit unit, FirebaseAnalytics analytics, Bundle bundle) {
        // Preference entries that were never written fall back to 0, or to false for the hardware
        // flag. A missing value is therefore sent as zero instead of causing a failure.
        MeasurementApi measurementApi = new MeasurementApi(mContext,false);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        Log.d("firebase_track2", "111111");
        measurementApi.setMeasurementStartTime(preferences.getLong("MeasurementStartTimeKey", 0));
        measurementApi.setAsFoundTime(preferences.getLong("AsFoundTimeKey", 0));
        measurementApi.setAsCorrectedTime(preferences.getLong("AsCorrectedTimeKey", 0));
        measurementApi.setVerticalAdjustTime(preferences.getLong("VerticalAdjustTimeKey", 0));
        measurementApi.setHorizontalAdjustTime(preferences.getLong("HorizontalAdjustTimeKey", 0));
        measurementApi.setAsFoundCount(preferences.getInt("AsFoundCountKey", 0));
        measurementApi.setAsCorrectedCount(preferences.getInt("AsCorrectedCountKey", 0));
        measurementApi.setUsedHardware(preferences.getBoolean("UsedHardwareKey", false));
        // Every stored value is set on measurementApi before this call, so sending is the last
        // step.
        measurementApi.sendStart(unit,analytics, bundle);
    }
    public void sendReport(Bundle bundle, Tksa11Report report) {
        // logEvent sends the bundle as the event's parameters, so anything to report must already
        // be in it when this is called.
        mFirebaseAnalytics.logEvent(REPORT_INFORMATION,bundle) ;
    }
}
