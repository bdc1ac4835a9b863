/*
 * Stand-in for the not-served com.gc.materialdesign library: a flat (borderless) button showing
 * the layout's android:text in the theme's primary colour.
 */
package com.gc.materialdesign.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

public class ButtonFlat extends Button {

    public ButtonFlat(Context context, AttributeSet attrs) {
        super(context, attrs, themeColor(context, android.R.attr.colorPrimary, Color.DKGRAY), 0x33000000);
    }
}
