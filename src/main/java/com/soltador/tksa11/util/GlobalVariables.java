package com.soltador.tksa11.util;

/**
 * Values shared across the app's screens for the running process.
 */
public final class GlobalVariables {

    private static final String TAG = GlobalVariables.class.getSimpleName();

    /** Stored (as text) for each custom tolerance until the user types one. */
    public static final String CUSTOM_TOLERANCES_DEFAULT_VALUE = "0.0";

    /** True while the measurement runs on the demo unit rather than a real one. */
    public static boolean isDemoMode;

    private GlobalVariables() {
    }
}
