/*
 * Full-size overlay that dims its area with a translucent rectangle and shows the localized prompt
 * to turn to position 3. Screen size, tested by isTablet in both the constructor and draw, picks
 * the layout: tablets get small left-aligned text at a fixed point, other screens larger text
 * centred in the bounds.
 */
package com.soltador.tksa11.measure.drawables;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.soltador.tksa11.R;
import com.soltador.utilities.FontLoader;

public class TurnToThree extends Drawable {

    private String mText;
    private int mWidth, mHeight;
    private Paint mTextPaint;
    private Paint mBgPaint;
    private Context mContext;

    public TurnToThree(Context context, int width, int height) {
        mWidth = width;
        mHeight = height;
        mContext = context;
        mText = context.getResources().getString(R.string.turn_to_position_3);
        mTextPaint = new Paint();
        // The alignment set here must match the x that draw uses: LEFT for the fixed tablet
        // offset, CENTER for the mid-width x.
        if (isTablet(context)) {
            Log.d("TurnToThree", "TurnToThree: is a Tablet ");
            mTextPaint.setTextAlign(Paint.Align.LEFT);
            mTextPaint.setTextSize(31);
        } else {
            Log.d("TurnToThree", "TurnToThree: is a Mobile ");
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            mTextPaint.setTextSize(50);

        }
        mTextPaint.setTypeface(FontLoader.getTypeface(context, 0));
        mTextPaint.setColor(context.getResources().getColor(R.color.white));
        mBgPaint = new Paint();
        // Paint's default color is black, so alpha 130 of 255 dims the content beneath by about
        // half.
        mBgPaint.setAlpha(130);
        mBgPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(0,0,mWidth,mHeight,mBgPaint);
        if (isTablet(mContext)) {
            // y is the baseline, so 340 plus the text size (371 at 31 px) puts the line's baseline
            // one text height below 340.
            canvas.drawText(mText, 270f, 340f + mTextPaint.getTextSize(), mTextPaint);
        } else {
            // The baseline sits at mid-height, so the text appears just above the centre.
            canvas.drawText(mText, mWidth * 0.5f, mHeight * 0.5f, mTextPaint);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    /**
     * Only the size bits of screenLayout are compared; small, normal and undefined sizes return
     * false.
     */
    public boolean isTablet(Context context) {
        // Large and xlarge layouts both count as tablets.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }
}
