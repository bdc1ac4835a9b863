/*
 * Draws the vertical alignment result. The constructor places the coupling point at 45% of the
 * engine bitmap's scaled height, then has the base class work out the drawing offsets. draw paints
 * the angle and offset text and both bitmaps with the base-class matrices. For each value whose
 * text is non-empty it then adds framing rectangles and a pass or fail mark.
 */
package com.soltador.tksa11.measure.drawables;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class VerticalResult extends AlignmentResult {

    public VerticalResult(Bitmap coupling, Bitmap engine, boolean alignLeft) {
        super(coupling, engine);

        // The bitmap's own density is passed as the target, so getScaledHeight scales by a factor
        // of one and returns the stored pixel height.
        int density = engine.getDensity();

        int engineHeight = mEngine.getScaledHeight(density);

        // Coupling sits at 45% of the scaled engine height
        mEngineCouplingHeight = (int) (engineHeight * 0.45f);

        calculateOffsets(alignLeft);
    }


    @Override
    public void draw(Canvas canvas) {

        // Draw angle and offset text
        canvas.drawText(mAngleString, 40, 44, mTextPaint);
        canvas.drawText(mOffsetString, 40, 96, mTextPaint);

        // Draw coupling and engine
        canvas.drawBitmap(mCoupling, mMatrixCoupling, mTextPaint);
        canvas.drawBitmap(mEngine, mMatrixEngine, mTextPaint);


        // Draw offset markers
        if (!mOffsetString.isEmpty() && mOffsetWithinThreshold) {
            canvas.drawRect(0, 55, (canvas.getWidth() - 1), 110, mRectPaint);
            mMarkPaint.setColor(mOKColor);
            canvas.drawText(mOKMark, canvas.getWidth() - 50, 96, mMarkPaint);
        } else if (!mOffsetString.isEmpty()) {
            canvas.drawRect(0, 55, (canvas.getWidth() - 1), 110, mRectPaint);
            mMarkPaint.setColor(mNOKColor);
            canvas.drawText(mNOKMark, canvas.getWidth() - 50, 96, mMarkPaint);
        }

        // Draw angle markers
        if (!mAngleString.isEmpty()) {
            canvas.drawRect(0, 0, (canvas.getWidth() - 1), 55, mRectPaint);
            // Besides the angle band, this second rectangle frames the whole canvas, so the outer
            // border appears only once an angle string is set.
            canvas.drawRect(1, 0, (canvas.getWidth() - 1), (canvas.getHeight() - 1), mRectPaint);
            if (mAngleWithinThreshold) {
                mMarkPaint.setColor(mOKColor);
                canvas.drawText(mOKMark, canvas.getWidth() - 50, 44, mMarkPaint);
            } else {

                mMarkPaint.setColor(mNOKColor);
                canvas.drawText(mNOKMark, canvas.getWidth() - 50, 44, mMarkPaint);
            }
        }
    }
}
