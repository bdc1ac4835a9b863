package com.soltador.common.helper;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltador.utilities.FontLoader;

/**
 * Sets the app's typefaces on text views by style.
 */
public final class FontHelper {

    private static final String TAG = FontHelper.class.getSimpleName();

    /** Styles of the app's text, each one of FontLoader's typefaces. */
    public enum FontStyle {
        /**
         * Each index is passed to FontLoader as is, so renumbering a style changes which typeface
         * it gets.
         */
        MEDIUM(0), LIGHT(1), BOLD(2);

        private final int mIndex;

        FontStyle(int index) {
            mIndex = index;
        }
    }

    private FontHelper() {
    }

    public static Typeface getTypeface(Context context, FontStyle style) {
        return FontLoader.getTypeface(context, style.mIndex);
    }

    /**
     * Sets the style's typeface on the view when it is a TextView, else on every TextView under
     * it. A null view is passed over.
     */
    public static void setFont(Context context, View view, FontStyle style) {
        // A TextView is styled and its children are not visited. Any other ViewGroup is walked
        // recursively, so nested layouts of any depth are covered. Other views are left unchanged.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(getTypeface(context, style));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setFont(context, group.getChildAt(i), style);
            }
        }
    }
}
