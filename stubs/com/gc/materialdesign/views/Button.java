/*
 * Stand-in for the not-served com.gc.materialdesign library: the common part of ButtonFlat and
 * ButtonRectangle, a clickable frame around a TextView that shows the layout's android:text and
 * draws a ripple from the touch point, growing by the ripple speed each frame.
 */
package com.gc.materialdesign.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

abstract class Button extends FrameLayout {
    private static final float DEFAULT_RIPPLE_SPEED = 10f;

    private final TextView mTextView;
    private final Paint mRipplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mRippleSpeed = DEFAULT_RIPPLE_SPEED;
    private float mRippleX;
    private float mRippleY;
    private float mRippleRadius = -1f;

    Button(Context context, AttributeSet attrs, int textColor, int rippleColor) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.text});
        mTextView = new TextView(context);
        mTextView.setText(a.getText(0));
        a.recycle();
        mTextView.setTextColor(textColor);
        mTextView.setGravity(Gravity.CENTER);
        addView(mTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mRipplePaint.setColor(rippleColor);
        setClickable(true);
        setWillNotDraw(false);
    }

    /** The theme's colour for attr, or fallback when the theme has none. */
    static int themeColor(Context context, int attr, int fallback) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return fallback;
    }

    public TextView getTextView() {
        return mTextView;
    }

    public void setRippleSpeed(float rippleSpeed) {
        mRippleSpeed = rippleSpeed;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A disabled button is drawn faded.
        setAlpha(enabled ? 1f : 0.5f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled() && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mRippleX = event.getX();
            mRippleY = event.getY();
            mRippleRadius = 0f;
            invalidate();
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mRippleRadius < 0f) {
            return;
        }
        canvas.drawCircle(mRippleX, mRippleY, mRippleRadius, mRipplePaint);
        mRippleRadius += mRippleSpeed;
        if (mRippleRadius > Math.hypot(getWidth(), getHeight())) {
            mRippleRadius = -1f;
        }
        invalidate();
    }
}
