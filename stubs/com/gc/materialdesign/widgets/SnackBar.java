/*
 * Stand-in for the not-served com.gc.materialdesign library: a bar at the bottom of the activity
 * with a text and an action button. A click on the action runs its listener and hides the bar;
 * otherwise it hides by itself after a while. Hiding calls the OnHideListener, if one is set.
 */
package com.gc.materialdesign.widgets;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltador.utilities.Log;

public class SnackBar {
    private static final String TAG = SnackBar.class.getSimpleName();
    private static final long SHOW_DURATION_MS = 3500;

    public interface OnHideListener {
        void onHide();
    }

    private final ViewGroup mParent;
    private final LinearLayout mBar;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };
    private OnHideListener mOnHideListener;

    public SnackBar(Activity activity, String text, String buttonText, final View.OnClickListener onClickListener) {
        mParent = activity.findViewById(android.R.id.content);
        mBar = new LinearLayout(activity);
        mBar.setGravity(Gravity.CENTER_VERTICAL);
        mBar.setBackgroundColor(0xFF323232);
        int padding = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        mBar.setPadding(padding, 0, 0, 0);

        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        mBar.addView(textView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        Button button = new Button(activity);
        button.setText(buttonText);
        button.setTextColor(0xFF80CBC4);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickListener != null) {
                    onClickListener.onClick(v);
                }
                hide();
            }
        });
        mBar.addView(button);
    }

    public void setOnhideListener(OnHideListener onHideListener) {
        mOnHideListener = onHideListener;
    }

    public void show() {
        if (mBar.getParent() != null) {
            return;
        }
        // Unlike the library's SnackBar, which is a Dialog shown in its own window, this stub puts
        // the bar into the activity's content frame, so it stays behind any dialog that is open
        // and goes away with the activity's view.
        mParent.addView(mBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        mHandler.postDelayed(mHideRunnable, SHOW_DURATION_MS);
    }

    private void hide() {
        if (mBar.getParent() == null) {
            return;
        }
        Log.d(TAG, "hide");
        mHandler.removeCallbacks(mHideRunnable);
        mParent.removeView(mBar);
        if (mOnHideListener != null) {
            mOnHideListener.onHide();
        }
    }
}
