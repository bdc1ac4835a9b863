/*
 * Draws the alignment result for the horizontal view: coupling and engine bitmaps, then the angle
 * text above the offset text near the bottom, each framed and followed by a check or cross in the
 * pass or fail color.
 */
package com.soltador.tksa11.measure.drawables;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class HorizontalResult extends AlignmentResult {

    public HorizontalResult(Bitmap coupling, Bitmap engine, boolean alignLeft) {
        super(coupling, engine);
        int density = engine.getDensity();
        // Must be set before calculateOffsets, which uses it to line up the engine; here the
        // coupling point is half the engine's height.
        mEngineCouplingHeight = (int)(mEngine.getScaledHeight(density) * 0.5f);
        calculateOffsets(alignLeft);
    }

    @Override
    public void draw(Canvas canvas) {

        canvas.drawBitmap(mCoupling, mMatrixCoupling, mTextPaint);
        canvas.drawBitmap(mEngine, mMatrixEngine, mTextPaint);
        // Both strings must be set before drawing: they are drawn and checked with isEmpty, so
        // null would fail.
        canvas.drawText(mAngleString, 40, canvas.getHeight() - 64, mTextPaint);
        canvas.drawText(mOffsetString, 40, canvas.getHeight() - 12, mTextPaint);

        // Draw check / cross
        if (!mAngleString.isEmpty() && mAngleWithinThreshold) {
            canvas.drawRect(0, canvas.getHeight() - 110, canvas.getWidth() - 1,
                    canvas.getHeight() - 55, mRectPaint);
            mMarkPaint.setColor(mOKColor);
            canvas.drawText(mOKMark, canvas.getWidth() - 50, canvas.getHeight() - 64, mMarkPaint);
        } else if (!mAngleString.isEmpty()) {
            canvas.drawRect(0, canvas.getHeight() - 110, canvas.getWidth() - 1,
                    canvas.getHeight() - 55, mRectPaint);
            mMarkPaint.setColor(mNOKColor);
            canvas.drawText(mNOKMark, canvas.getWidth() - 50, canvas.getHeight() - 64, mMarkPaint);
        }

        if (!mOffsetString.isEmpty()) {
            canvas.drawRect(0, canvas.getHeight() - 55, canvas.getWidth() - 1, canvas.getHeight() - 1,
                    mRectPaint);
            // The outer frame is drawn only together with the offset row.
            canvas.drawRect(1, 0, canvas.getWidth() - 1, canvas.getHeight() - 1, mRectPaint);
            if (mOffsetWithinThreshold) {
                mMarkPaint.setColor(mOKColor);
                canvas.drawText(mOKMark, canvas.getWidth() - 50, canvas.getHeight() - 12, mMarkPaint);
            } else {
                mMarkPaint.setColor(mNOKColor);
                canvas.drawText(mNOKMark, canvas.getWidth() - 50, canvas.getHeight() - 12, mMarkPaint);
            }
        }


    }


}
