package com.soltador.common.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.utilities.Log;

/**
 * Sends the start of a measurement, with the measuring unit it uses, as an analytics event, and
 * holds the times and counts of that measurement.
 */
public class MeasurementApi {
    /**
     * The keys are the event and parameter names as analytics receives them; renaming one sends it
     * as a different parameter.
     */
    private static final String TAG = MeasurementApi.class.getSimpleName();

    public static final String MEASUREMENT_START = "measurement_start";
    public static final String DEVICE_NAME = "device_name";
    public static final String DEVICE_SERIAL = "device_serial";
    public static final String DEVICE_HARDWARE = "device_hardware";
    public static final String DEVICE_FIRMWARE = "device_firmware";

    /** In debug the events are written to the log only. */
    private final boolean mDebug;

    /**
     * Nothing resets these after sendStart: a later send repeats the held values unless they are
     * set again, and fields never set go out as 0 (false for uses_hardware).
     */
    private long mMeasurementStartTime;
    private long mAsFoundTime;
    private long mAsCorrectedTime;
    private long mVerticalAdjustTime;
    private long mHorizontalAdjustTime;
    private int mAsFoundCount;
    private int mAsCorrectedCount;
    private boolean mUsedHardware;

    public MeasurementApi(Context context, boolean debug) {
        mDebug = debug;
    }

    /**
     * Adds the unit's name, serial and versions and the times and counts held here (under the
     * report event's names) to the bundle and logs it as the MEASUREMENT_START event.
     */
    public void sendStart(MeasuringUnit unit, FirebaseAnalytics analytics, Bundle bundle) {
        // The caller's bundle is filled in place, so any entries it already holds under these keys
        // are overwritten.
        bundle.putString(DEVICE_NAME, unit.getName());
        bundle.putString(DEVICE_SERIAL, unit.getSerialNo());
        bundle.putString(DEVICE_HARDWARE, unit.getHardwareRevision());
        bundle.putString(DEVICE_FIRMWARE, unit.getFirmwareRevision());
        bundle.putLong("measurement_start_time", mMeasurementStartTime);
        bundle.putLong("as_found_time", mAsFoundTime);
        bundle.putLong("as_corrected_time", mAsCorrectedTime);
        bundle.putLong("vertical_adjustment_time", mVerticalAdjustTime);
        bundle.putLong("horizontal_adjustment_time", mHorizontalAdjustTime);
        bundle.putInt("as_foud_count", mAsFoundCount);
        bundle.putInt("as_corrected_count", mAsCorrectedCount);
        bundle.putBoolean("uses_hardware", mUsedHardware);
        // Logged before the debug check, so debug runs still show the exact bundle that would have
        // been sent.
        Log.d(TAG, MEASUREMENT_START + " " + bundle);
        if (!mDebug) {
            analytics.logEvent(MEASUREMENT_START, bundle);
        }
    }

    public void setMeasurementStartTime(long time) {
        mMeasurementStartTime = time;
    }

    public void setAsFoundTime(long time) {
        mAsFoundTime = time;
    }

    public void setAsCorrectedTime(long time) {
        mAsCorrectedTime = time;
    }

    public void setVerticalAdjustTime(long time) {
        mVerticalAdjustTime = time;
    }

    public void setHorizontalAdjustTime(long time) {
        mHorizontalAdjustTime = time;
    }

    public void setAsFoundCount(int count) {
        mAsFoundCount = count;
    }

    public void setAsCorrectedCount(int count) {
        mAsCorrectedCount = count;
    }

    public void setUsedHardware(boolean usedHardware) {
        mUsedHardware = usedHardware;
    }
}
