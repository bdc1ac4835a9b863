// Replacement for the alert dialog library (not served here): a platform AlertDialog whose title
// is a TextView with the id adp_alertTitle; only the members the app calls.
package com.alertdialogpro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.widget.TextView;

public class AlertDialogPro extends AlertDialog {

    protected AlertDialogPro(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context mContext;
        private CharSequence mTitle;
        private CharSequence mPositiveText;
        private DialogInterface.OnClickListener mPositiveListener;
        private CharSequence mNegativeText;
        private DialogInterface.OnClickListener mNegativeListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mPositiveText = text;
            mPositiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mNegativeText = text;
            mNegativeListener = listener;
            return this;
        }

        public AlertDialogPro create() {
            AlertDialogPro dialog = new AlertDialogPro(mContext);
            if (mTitle != null) {
                TextView title = new TextView(mContext);
                title.setId(R.id.adp_alertTitle);
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                        mContext.getResources().getDisplayMetrics());
                title.setPadding(padding, padding, padding, padding / 2);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                title.setText(mTitle);
                dialog.setCustomTitle(title);
            }
            if (mPositiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, mPositiveText, mPositiveListener);
            }
            if (mNegativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, mNegativeText, mNegativeListener);
            }
            return dialog;
        }
    }
}
