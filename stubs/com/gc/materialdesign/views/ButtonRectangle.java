/*
 * Stand-in for the not-served com.gc.materialdesign library: a raised rectangular button with
 * white text on a solid colour (the layout's android:background, else the theme's primary colour;
 * setBackgroundColor changes it).
 */
package com.gc.materialdesign.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

public class ButtonRectangle extends Button {

    public ButtonRectangle(Context context, AttributeSet attrs) {
        super(context, attrs, Color.WHITE, 0x40FFFFFF);
        if (getBackground() == null) {
            setBackgroundColor(themeColor(context, android.R.attr.colorPrimary, Color.DKGRAY));
        }
    }
}
