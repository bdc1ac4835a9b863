package com.soltador.utilities;

/**
 * Parses text typed by the user without throwing.
 */
public final class SafeConverter {

    private static final String TAG = SafeConverter.class.getSimpleName();

    private SafeConverter() {
    }

    /**
     * @return the number in text (a decimal comma is read as a point), or 0 when text is null,
     * empty or not a number.
     */
    public static float safeStringToFloat(String text) {
        if (text == null) {
            return 0f;
        }
        try {
            // "1,5" gives 1.5; text with both a comma and a point, such as "1,234.5", becomes
            // "1.234.5", fails to parse and gives 0.
            return Float.parseFloat(text.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            Log.w(TAG, "Not a number: " + text);
            return 0f;
        }
    }
}
