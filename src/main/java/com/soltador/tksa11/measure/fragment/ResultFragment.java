/*
 * Base for result screens that draw an alignment picture and show front and back moves. A subclass
 * inflates its layout, assigns resultView and alignmentResult, and calls setupView to bind the
 * done button, arrows and move labels. It then calls updateResult whenever its stored offsets,
 * ratio and offset change. The listener callbacks here do nothing, so a subclass overrides onValue
 * to fill the fields.
 */
package com.soltador.tksa11.measure.fragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gc.materialdesign.views.ButtonRectangle;
import com.soltador.tksa11.R;
import com.soltador.tksa11.measure.DeviceMeasureManager;
import com.soltador.tksa11.measure.ICalculationsListener;
import com.soltador.tksa11.measure.drawables.AlignmentResult;
import com.soltador.utilities.FontLoader;
import com.soltador.utilities.ValueFormatter;

public abstract class ResultFragment extends Fragment implements ICalculationsListener
{
    protected ButtonRectangle mDoneButton;

    protected ImageView mRightArrow;
    protected ImageView mLeftArrow;

    /**
     * Left null here; each subclass must assign this drawing and resultView before the first
     * updateResult, which uses both.
     */
    protected AlignmentResult alignmentResult;
    protected ImageView resultView;
    protected float mAngle;
    protected TextView mFrontMove;
    protected TextView mBackMove;
    protected DeviceMeasureManager mDeviceMeasureManager;
    /**
     * These are signed values: the sign picks the arrow direction, and the absolute value is shown
     * as text.
     */
    protected float mFrontOffset, mBackOffset;
    protected float mOffset;
    protected float mRatio;

    @Override
    public void onLiveValue(double horizontalAngle, double horizontalOffset, double frontFootMove, double backFootMove,
                        double verticalAngle, double verticalOffset, double frontFootShims,
                        double backFootShims, double horizontalRatio, double verticalRatio) {

    }

    @Override
    public void onValue(double horizontalAngle, double horizontalOffset, double frontFootMove, double backFootMove,
                        double verticalAngle, double verticalOffset, double frontFootShims,
                        double backFootShims, double horizontalRatio, double verticalRatio) {

    }

    /**
     * This must run before updateResult, which writes to the labels and arrows looked up here.
     */
    protected void setupView(View view)
    {
        mDoneButton = view.findViewById(R.id.done_button);
        mDoneButton.setRippleSpeed(60f);
        mDoneButton.getTextView().setTextSize(22);
        mDoneButton.getTextView().setTypeface(FontLoader.getTypeface(getActivity(), 1));

        mLeftArrow = view.findViewById(R.id.left_arrow);
        mRightArrow = view.findViewById(R.id.right_arrow);

        mFrontMove = view.findViewById(R.id.left_shim_move);
        mBackMove = view.findViewById(R.id.right_shim_move);
    }
    public void setDeviceMeasureManager(DeviceMeasureManager deviceMeasureManager)
    {
        mDeviceMeasureManager = deviceMeasureManager;
    }

    protected void updateResult()
    {
        // Only magnitudes are written to the labels; direction is shown by the arrows below.
        mFrontMove.setText(ValueFormatter.getInstance(null).fromOffsetValue(Math.abs(mFrontOffset), false));
        mBackMove.setText(ValueFormatter.getInstance(null).fromOffsetValue(Math.abs(mBackOffset), false));

        // Each call draws into a new 512 by 512 bitmap, cleared to white first, which is then
        // stretched into the image view with FIT_XY.
        Bitmap bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(getResources().getColor(R.color.white));
        alignmentResult.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        // The ratio and offset are passed with their signs inverted.
        alignmentResult.setOffset(mFrontOffset, mBackOffset, -mRatio, -mOffset, 10f);
        alignmentResult.draw(canvas);
        resultView.setScaleType(ImageView.ScaleType.FIT_XY);
        resultView.setAdjustViewBounds(true);
        resultView.setImageBitmap(bitmap);

        // A negative value keeps the arrow as drawn, and zero or positive flips it vertically.
        // Example: a front value of -0.2 keeps the left arrow, while a back value of 0.3 flips the
        // right arrow; the labels get 0.2 and 0.3 formatted.
        if (mFrontOffset < 0)
        {
            mLeftArrow.setScaleY(1);
        }
        else
        {
            mLeftArrow.setScaleY(-1);
        }

        if (mBackOffset < 0)
        {
            mRightArrow.setScaleY(1);
        }
        else
        {
            mRightArrow.setScaleY(-1);
        }
    }


}
