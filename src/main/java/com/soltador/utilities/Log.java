/*
 * Forwards tagged messages to android.util.Log only when their priority is at or above one
 * process-wide threshold held in a static field. setLogLevel changes that threshold for every
 * later call from any class. Android priorities rise from VERBOSE to ERROR, so a lower threshold
 * lets more lines through, and isEnabled is true only at VERBOSE or below.
 */
package com.soltador.utilities;

/**
 * Wrapper around android.util.Log that drops every line below the level the application sets.
 */
public final class Log {

    /**
     * Starts at ERROR, so until setLogLevel is called only the e() methods reach the system log.
     */
    private static int sLogLevel = android.util.Log.ERROR;

    private Log() {
    }

    /**
     * The level is not checked: any value above ERROR silences every method here.
     */
    public static void setLogLevel(int level) {
        sLogLevel = level;
    }

    /**
     * @return true when verbose logging is on.
     */
    public static boolean isEnabled() {
        return sLogLevel <= android.util.Log.VERBOSE;
    }

    public static void v(String tag, String msg) {
        if (sLogLevel <= android.util.Log.VERBOSE) android.util.Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (sLogLevel <= android.util.Log.DEBUG) android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (sLogLevel <= android.util.Log.INFO) android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (sLogLevel <= android.util.Log.WARN) android.util.Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (sLogLevel <= android.util.Log.WARN) android.util.Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        if (sLogLevel <= android.util.Log.ERROR) android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (sLogLevel <= android.util.Log.ERROR) android.util.Log.e(tag, msg, tr);
    }
}
