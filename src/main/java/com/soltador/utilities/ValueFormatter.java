package com.soltador.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Turns the stored values (metres for distances and offsets, ratios for angles) into the text
 * shown for the chosen display unit, and a shown distance back into metres. The unit is kept in
 * the default shared preferences.
 */
public class ValueFormatter {

    private static final String TAG = ValueFormatter.class.getSimpleName();

    /** Preference key holding the DisplayUnit name. */
    public static final String PREF_DISPLAY_UNIT = "display_unit";

    private static final double MM_PER_METRE = 1000.0;
    /**
     * A mil is a thousandth of an inch: 39.37 inches per metre times 1000.
     */
    private static final double MILS_PER_METRE = 39370.0;
    private static final double INCHES_PER_METRE = 39.37;

    /** The order is the order of the unit choices in the settings. */
    public enum DisplayUnit {
        /**
         * The constant names are what is stored, so renaming one makes a stored choice fall back
         * to SYSTEM_DEFAULT.
         */
        SYSTEM_DEFAULT, METRIC, IMPERIAL_MILS, IMPERIAL_THOU
    }

    private static ValueFormatter sInstance;

    private DisplayUnit mDisplayUnit = DisplayUnit.SYSTEM_DEFAULT;

    private ValueFormatter(Context context) {
        // With a null context the stored unit is not read and SYSTEM_DEFAULT stays.
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            try {
                // A stored name that matches no constant throws here and leaves SYSTEM_DEFAULT.
                mDisplayUnit = DisplayUnit.valueOf(prefs.getString(PREF_DISPLAY_UNIT,
                        DisplayUnit.SYSTEM_DEFAULT.name()));
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Unknown display unit, using the system default");
            }
        }
    }

    /**
     * The one formatter of the process. The first call with a context reads the stored unit;
     * later calls may pass null.
     */
    public static synchronized ValueFormatter getInstance(Context context) {
        // The instance is kept for the process, so if the first call passes null the stored unit
        // is never read.
        if (sInstance == null) {
            sInstance = new ValueFormatter(context);
        }
        return sInstance;
    }

    /**
     * Stores the unit and makes the formatter use it.
     */
    public static synchronized void setUnit(Context context, DisplayUnit unit) {
        // apply() writes in the background; the unit is set in memory right away and does not wait
        // for the write.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PREF_DISPLAY_UNIT, unit.name()).apply();
        getInstance(context).mDisplayUnit = unit;
    }

    /**
     * Metric everywhere but in the countries that use inches (US, Liberia, Myanmar).
     */
    public static boolean isMetricDefaultForThisLocale() {
        // A locale with no country gives an empty code, which counts as metric.
        String country = Locale.getDefault().getCountry();
        return !("US".equals(country) || "LR".equals(country) || "MM".equals(country));
    }

    public DisplayUnit getDisplayUnit() {
        return mDisplayUnit;
    }

    /** The unit actually shown: SYSTEM_DEFAULT resolved through the locale. */
    private DisplayUnit getShownUnit() {
        if (mDisplayUnit == DisplayUnit.SYSTEM_DEFAULT) {
            // SYSTEM_DEFAULT in a non-metric locale shows mils, never thou.
            return isMetricDefaultForThisLocale() ? DisplayUnit.METRIC : DisplayUnit.IMPERIAL_MILS;
        }
        return mDisplayUnit;
    }

    public String getOffsetUnit() {
        switch (getShownUnit()) {
            case IMPERIAL_MILS:
                return "mils";
            case IMPERIAL_THOU:
                return "thou";
            default:
                return "mm";
        }
    }

    public String getAngleUnit() {
        switch (getShownUnit()) {
            case IMPERIAL_MILS:
                return "mils/1\"";
            case IMPERIAL_THOU:
                return "thou/1\"";
            default:
                return "mm/100mm";
        }
    }

    private String getDistanceUnit() {
        // Both imperial units show distances in inches.
        return getShownUnit() == DisplayUnit.METRIC ? "mm" : "in";
    }

    /** True when metric values are shown (METRIC, or SYSTEM_DEFAULT in a metric locale). */
    public boolean isMetric() {
        return getShownUnit() == DisplayUnit.METRIC;
    }

    /** A distance in metres as mm or inches. */
    public String fromDistanceValue(double metres, boolean withUnit) {
        if (isMetric()) {
            // For example 0.1 m shows as "100 mm", or as "3.94 in" in imperial (0.1 * 39.37 =
            // 3.937).
            return format(metres * MM_PER_METRE, 0, withUnit ? getDistanceUnit() : null);
        }
        return format(metres * INCHES_PER_METRE, 2, withUnit ? getDistanceUnit() : null);
    }

    /** A shown distance (mm or inches) back in metres. */
    public double toDistanceValue(double shown) {
        if (isMetric()) {
            // This is the inverse of fromDistanceValue, but the shown text was rounded to 0 or 2
            // decimals, so a round trip can differ slightly.
            return shown / MM_PER_METRE;
        }
        return shown / INCHES_PER_METRE;
    }

    public String fromOffsetValue(double metres) {
        return fromOffsetValue(metres, false);
    }

    /** An offset in metres as mm or mils / thou. */
    public String fromOffsetValue(double metres, boolean withUnit) {
        if (isMetric()) {
            return format(metres * MM_PER_METRE, 2, withUnit ? getOffsetUnit() : null);
        }
        // For example 0.0005 m shows as "0.50" mm or "19.7" mils (0.0005 * 39370 = 19.685).
        return format(metres * MILS_PER_METRE, 1, withUnit ? getOffsetUnit() : null);
    }

    /** An angle given as a ratio (slope) as mm per 100 mm or mils / thou per inch. */
    public String fromAngleValue(double ratio, boolean withUnit) {
        if (isMetric()) {
            // A ratio of 0.003 is 0.30 mm per 100 mm; times 1000 it is 3.00 thousandths of an inch
            // per inch.
            return format(ratio * 100.0, 2, withUnit ? getAngleUnit() : null);
        }
        return format(ratio * 1000.0, 2, withUnit ? getAngleUnit() : null);
    }

    private static String format(double value, int decimals, String unit) {
        // The decimal separator follows the locale, for example "0,50" in a comma locale;
        // SafeConverter reads such a comma back as a point.
        String text = String.format(Locale.getDefault(), "%." + decimals + "f", value);
        return unit == null ? text : text + " " + unit;
    }
}
