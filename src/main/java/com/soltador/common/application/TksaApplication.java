package com.soltador.common.application;

import android.app.Application;

import com.soltador.objects.Report;

/**
 * Base of the apps' Application: the shared screens read the ongoing measurement through it.
 */
public abstract class TksaApplication extends Application {

    /**
     * This base holds no measurement of its own; each app's subclass decides where the ongoing
     * report is kept.
     */
    private static final String TAG = TksaApplication.class.getSimpleName();

    /**
     * @return the report being measured, or null when no measurement is ongoing.
     */
    public abstract Report getOngoingMeasurement();
}
