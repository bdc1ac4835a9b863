package com.soltador.common.widget;

import android.app.Activity;
import android.view.View;

import com.gc.materialdesign.widgets.SnackBar;

/**
 * The library's snackbar: the material design SnackBar (text, action button, hides after a while
 * or on the action, then calls its hide listener) under the library's own names.
 */
public class MySnackbar extends SnackBar {

    private static final String TAG = MySnackbar.class.getSimpleName();

    /** Called when the snackbar hides, after its action or by itself. */
    public interface OnHideListener extends SnackBar.OnHideListener {
    }

    /**
     * All arguments go to SnackBar unchanged. This class adds no behaviour of its own.
     */
    public MySnackbar(Activity activity, String text, String buttonText, View.OnClickListener onClickListener) {
        super(activity, text, buttonText, onClickListener);
    }
}
