/*
 * Stand-in for the not-served com.gc.materialdesign library: the platform's indeterminate circular
 * progress bar, spinning in the colour the layout gives as android:background.
 */
package com.gc.materialdesign.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class ProgressBarCircularIndeterminate extends ProgressBar {

    public ProgressBarCircularIndeterminate(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
        if (getBackground() instanceof ColorDrawable) {
            setIndeterminateTintList(ColorStateList.valueOf(((ColorDrawable) getBackground()).getColor()));
            setBackground(null);
        }
    }
}
