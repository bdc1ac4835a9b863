package com.soltador.utilities;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Hands out the app's typefaces by index (0 regular, 1 light, 2 bold) from the machine's fonts.
 */
public final class FontLoader {

    private static final String[] FAMILIES = {"sans-serif", "sans-serif-light", "sans-serif"};
    private static final int[] STYLES = {Typeface.NORMAL, Typeface.NORMAL, Typeface.BOLD};
    private static final Typeface[] sTypefaces = new Typeface[FAMILIES.length];

    private FontLoader() {
    }

    public static synchronized Typeface getTypeface(Context context, int index) {
        if (index < 0 || index >= FAMILIES.length) {
            index = 0;
        }
        if (sTypefaces[index] == null) {
            sTypefaces[index] = Typeface.create(FAMILIES[index], STYLES[index]);
        }
        return sTypefaces[index];
    }

    /**
     * Finds the TextView below view that shows text, e.g. a toolbar's title view.
     *
     * @return the TextView, or null when none shows that text.
     */
    public static TextView getTextViewBasedOnText(CharSequence text, View view) {
        if (text == null || view == null) {
            return null;
        }
        if (view instanceof TextView && text.toString().equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = getTextViewBasedOnText(text, group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
