package com.soltador.tksa11.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Lets a field hold only a plain decimal number: digits with at most one decimal point.
 */
public class DecimalFilter implements InputFilter {

    private static final String TAG = DecimalFilter.class.getSimpleName();

    private static final Pattern DECIMAL = Pattern.compile("[0-9]*\\.?[0-9]*");

    /**
     * Keeps the change when the text it would give is still a decimal number, else drops it.
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        return DECIMAL.matcher(result).matches() ? null : "";
    }
}
