/*
 * Base drawable for alignment results: it places a coupling bitmap and an engine bitmap through
 * two matrices and holds the angle and offset text, pass flags and colors a subclass draws. A
 * subclass sets mEngineCouplingHeight and then calls calculateOffsets to fix positions and scale.
 * setOffset later rebuilds both matrices from the measured coupling angle and offset, exaggerated
 * for display, and compares them with the Machine's tolerances.
 */
package com.soltador.tksa11.measure.drawables;

import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.soltador.objects.Machine;

public abstract class AlignmentResult extends Drawable {
    protected Bitmap mCoupling, mEngine;

    protected Matrix mMatrixCoupling, mMatrixEngine;
    protected Paint mTextPaint, mRectPaint, mMarkPaint;
    protected int mCouplingX, mCouplingY, mEngineX, mEngineY;
    protected int mEngineFoot1X, mEngineFoot2X, mEngineCouplingHeight;
    protected float mScaleFactor;
    protected String mAngleString, mOffsetString;
    protected String mOKMark = "\u2713"; // checkmark
    protected String mNOKMark = "\u2717"; // crossmark
    protected boolean mAngleWithinThreshold, mOffsetWithinThreshold;
    protected int mOKColor, mNOKColor;

    private Machine mMachine;

    public AlignmentResult(Bitmap coupling, Bitmap engine) {
        // Density comes from the engine bitmap and sizes every scaled width and height here and in
        // calculateOffsets.
        int density = engine.getDensity();
        mTextPaint = new Paint();
        mRectPaint = new Paint();
        mMarkPaint = new Paint();

        mEngine = engine;
        mCoupling = coupling;
        mMatrixCoupling = new Matrix();
        mMatrixEngine = new Matrix();

        // Configure text paint
        mTextPaint.setTextSize(35);
        mTextPaint.setAntiAlias(true);

        // Configure for drawing rectangles
        mRectPaint.setAntiAlias(true);
        mRectPaint.setStyle(Paint.Style.STROKE);

        // Configure mark (check / cross) paint
        mMarkPaint.setTextSize(35);
        mMarkPaint.setAntiAlias(true);

        // Foot positions are fixed fractions, 41% and 85%, of the engine's scaled width.
        mEngineFoot1X = (int)(mEngine.getScaledWidth(density) * 0.41f);
        mEngineFoot2X = (int)(mEngine.getScaledWidth(density) * 0.85f);

    }

    /**
     * mEngineCouplingHeight must be set before this runs, since the engine's y position subtracts
     * it. The engine sits directly right of the coupling, shifted so its coupling height lines up
     * with the coupling's mid-height.
     */
    protected void calculateOffsets(boolean alignLeft) {
        int density = mEngine.getDensity();

        // Calculate the offsets to get centered alignment
        mCouplingY = (int)(2.5f* density);

        if (alignLeft) {
            mCouplingX = (int)(-mCoupling.getScaledWidth(density) * 0.4f);
        } else {
            mCouplingX = (int)(mCoupling.getScaledWidth(density) * 0.2f);
        }
        mEngineX = mCouplingX + mCoupling.getScaledWidth(density);
        mEngineY = (int)(mCoupling.getScaledHeight(density) * 0.5f  + mCouplingY) -
                mEngineCouplingHeight;

        // At density 320 the scale is (160 / 320) / 1.8 ≈ 0.278; at 160 it is ≈ 0.556.
        // preTranslate after postScale makes the translation apply first, so offsets are in
        // unscaled bitmap units.
        mScaleFactor = (160f / density)/1.8f;
        mMatrixCoupling.postScale(mScaleFactor, mScaleFactor);
        mMatrixCoupling.preTranslate(mCouplingX, mCouplingY);
        mMatrixEngine.postScale(mScaleFactor, mScaleFactor);
        mMatrixEngine.preTranslate(mEngineX, mEngineY);
    }

    public void setOffset(float frontOffset, float backOffset,
                          double couplingAngle, double couplingOffset, float offsetPixels) {

        // Both matrices are reset so repeated calls replace rather than stack earlier transforms;
        // the engine is scaled last, so its rotation pivot and offset are in unscaled units.
        mMatrixEngine.reset();
        mMatrixEngine.preTranslate(mEngineX, mEngineY);
        // The engine turns about its coupling point, and the displayed offset is doubled before
        // scaling.
        mMatrixEngine.postRotate((float) convertAngleToVisualAngle(couplingAngle), mEngineX,
                mEngineY + mEngineCouplingHeight);
        mMatrixEngine.postTranslate(0, (float)convertOffsetToVisualOffset(couplingOffset) * 2);
        mMatrixEngine.postScale(mScaleFactor, mScaleFactor);
        // Pass flags update only when a machine is set, but the two conversions above read
        // mMachine unconditionally, so setMachine has to come before setOffset.
        if (mMachine != null) {
            setAngleWithinThreshold(Math.abs(couplingAngle) < mMachine.getAcceptableAngleTolerance());
            setOffsetWithinThreshold(Math.abs(couplingOffset) < mMachine.getAcceptableOffsetTolerance());
        }

        mMatrixCoupling.reset();
        mMatrixCoupling.postScale(mScaleFactor, mScaleFactor);
        mMatrixCoupling.preTranslate(mCouplingX, mCouplingY);
        // offsetPixels is added after scaling, so it moves both bitmaps by screen pixels.
        mMatrixCoupling.postTranslate(0, offsetPixels);

        // Engine legs need to move the same amount of pixels. This may be adjusted when altering
        // the visual angle / offset ratio
        mMatrixEngine.postTranslate(0, offsetPixels);

    }

    public void setAngleString(String angle) {
        mAngleString = angle;
    }

    public void setOffsetString(String offset) {
        mOffsetString = offset;
    }

    public void setAngleWithinThreshold(boolean withinThreshold) {
        mAngleWithinThreshold = withinThreshold;
    }

    public void setOffsetWithinThreshold(boolean withinThreshold) {
        mOffsetWithinThreshold = withinThreshold;
    }

    /**
     * Maps a measured angle to display degrees with an ease-out curve 1 - (1 - e / 0.01)³, where e
     * is the excess over the excellent tolerance, capping at 14. Example: tolerance 0.002 and
     * angle 0.007 give e = 0.005, 1 - 0.5³ = 0.875, so 0.00875 × 1400 = 12.25; angles within
     * tolerance give 0. The sign is restored at the end.
     */
    private double convertAngleToVisualAngle(double angle) {
        double trueVal = Math.abs(angle) - mMachine.getExcellentAngleTolerance();
        if (trueVal < 0.0) {
            trueVal = 0.0;
        }
        double invertedVal = 1 - (trueVal / 0.01); // 0.01 is max angle threshold

        if (invertedVal < 0.0) {
            invertedVal = 0.0;
        }

        double visualVal = Math.pow(invertedVal, 3);
        visualVal = 1 - visualVal;
        visualVal = visualVal * 0.01; // 0.01 is max angle threshold

        return (angle < 0) ? -visualVal * 1400.0 : visualVal * 1400.0;
    }

    /**
     * Same curve for the offset, over a 0.001 range and multiplied by 20000, so at most 20 before
     * setOffset doubles it. Example: tolerance 0.0002 and offset 0.0007 give 0.875 × 0.001 × 20000
     * = 17.5.
     */
    private double convertOffsetToVisualOffset(double offset) {
        double trueVal = Math.abs(offset) - mMachine.getExcellentOffsetTolerance();
        if (trueVal < 0.0) {
            trueVal = 0.0;
        }
        double invertedVal = 1 - (trueVal / 0.001);

        if (invertedVal < 0.0) {
            invertedVal = 0.0;
        }

        double visualVal = Math.pow(invertedVal, 3);
        visualVal = 1 - visualVal;
        visualVal = visualVal * 0.001;

        return (offset < 0.0) ? -visualVal * 20000.0 : visualVal * 20000.0;

    }

    public void setMachine(Machine machine) {
        mMachine = machine;
    }

    public void setColors(int OKColor, int nonOKColor) {
        mOKColor = OKColor;
        mNOKColor = nonOKColor;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }
}
