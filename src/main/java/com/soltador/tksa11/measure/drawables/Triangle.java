package com.soltador.tksa11.measure.drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

/**
 * Draw a triangle using the specifications (Height, with and color) that are given.
 *
 * Use setAlpha to change opacity, setColor to change color and setFilled(bool) to change if the
 * triangle must be filled or not.
 *
 * Height and Width has to be smaller then the actual canvas on which the triangle needs to be drawn
 */

public class Triangle extends Drawable {
    private Path mPath;
    private Paint mPaint;
    private float mAngle;
    private int mHeight, mWidth;

    public Triangle(int width, int height, int color, float angle, boolean filled) {
        // The path runs a→b→c→d→e and stays open. Only the fill style closes it. The 5-pixel inset
        // equals half the 10-pixel stroke, which keeps the stroke on the canvas. c is the tip.
        Point a = new Point(5, 5 + height / 2);
        Point b = new Point(5, 5);
        Point c = new Point( 5 + width, height/2);
        Point d = new Point(5,  height - 5);
        Point e = new Point(5,  (height /2) - 5 );

        Path path = new Path();
        path.moveTo(a.x, a.y);
        path.lineTo(b.x, b.y);
        path.lineTo(c.x, c.y);
        path.lineTo(d.x, d.y);
        path.lineTo(e.x, e.y);

        mPath = path;
        mPaint = new Paint();
        mPaint.setColor(color);
        mPaint.setStrokeWidth(10);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setPathEffect(new CornerPathEffect(3) );
        mAngle = angle;
        mWidth = width;
        mHeight = height;
        setFilled(filled);
    }

    @Override
    public void draw(Canvas canvas) {
        // The angle is in degrees around a pivot at 75% of the width. The rotation stays on the
        // passed canvas, so callers drawing afterwards must save and restore around this.
        canvas.rotate(mAngle, mWidth * 0.75f, mHeight / 2);
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public void setColor(int color) {
        mPaint.setColor(color);
    }

    public void setFilled(boolean filled) {
        if (filled) {
            mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        } else {
            mPaint.setStyle(Paint.Style.STROKE);
        }
    }
}
