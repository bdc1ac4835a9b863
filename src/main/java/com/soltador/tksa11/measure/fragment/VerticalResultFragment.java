/*
 * Shows the vertical result: the coupling and vertical motor images drawn by VerticalResult, the
 * front and back foot shim amounts, and a done button that moves on to horizontal alignment.
 * onValue copies the vertical angle, ratio, offset and foot shims into the base class fields. It
 * then redraws at once, or sets mRequestUpdate when the fragment is not visible. onCreateView also
 * draws once with whatever values are stored. The overridden updateResult adds a tolerance check
 * that turns the done button green when the vertical ratio and offset pass.
 */
package com.soltador.tksa11.measure.fragment;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soltador.objects.Machine;
import com.soltador.tksa11.R;
import com.soltador.tksa11.Tksa11Application;
import com.soltador.tksa11.measure.drawables.VerticalResult;
import com.soltador.utilities.Log;

/**
 * Shows the vertical alignment result with the front and back shim moves.
 */
public class VerticalResultFragment extends ResultFragment
{

    /**
     * Set when values arrive while the fragment is not visible; updateResult clears it.
     */
    private boolean mRequestUpdate;


    public static VerticalResultFragment newInstance()
    {
        VerticalResultFragment fragment = new VerticalResultFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_shim_sides, container, false);

        resultView = view.findViewById(R.id.shims_result_view);

        // The flag passed as true aligns the coupling to the left.
        alignmentResult = new VerticalResult(
                BitmapFactory.decodeResource(getResources(), R.drawable.result_koppling),
                BitmapFactory.decodeResource(getResources(), R.drawable.result_motor_vertical),
                true);

        // The ongoing measurement's machine is handed to the drawing here; updateResult reads the
        // same machine again for tolerances.
        Tksa11Application application = (Tksa11Application)getActivity().getApplication();

        alignmentResult.setMachine(application.getOngoingMeasurement().getMachine());
        alignmentResult.setAngleString("");
        alignmentResult.setOffsetString("");

        // setupView must come before the listener and updateResult, because it assigns
        // mDoneButton, the labels and the arrows.
        setupView(view);

        mDoneButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Pressing done continues to horizontal alignment rather than finishing, and needs
                // mDeviceMeasureManager to be already set.
                mDeviceMeasureManager.startHorizontalAlignment();
            }
        });

        // Draws whatever values are stored: values from an onValue call that ran before the view
        // existed, or zeros if none arrived.
        updateResult();

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onValue(double horizontalAngle, double horizontalOffset, double frontFootMove, double backFootMove,
                        double verticalAngle, double verticalOffset, double frontFootShims, double backFootShims,
                        double horizontalRatio, double verticalRatio)
    {


        // Only vertical values are used: front and back foot shims become the shim moves.
        mAngle = (float)verticalAngle;
        mRatio = (float) verticalRatio;
        mOffset = (float) verticalOffset;
        mFrontOffset = (float) frontFootShims;
        mBackOffset = (float) backFootShims;

        // isVisible() is false until the view is added and shown, so updateResult, which touches
        // the views, is only called in that state.
        if (isVisible())
            updateResult();
        else
            mRequestUpdate = true;
    }

    @Override
    protected void updateResult()
    {
        super.updateResult();
        // The machine is read on each update, so the tolerances of the current ongoing measurement
        // apply.
        Tksa11Application application = (Tksa11Application)getActivity().getApplication();
        Machine machine = application.getOngoingMeasurement().getMachine();

        // Logs the same four values passed to the drawing, with the ratio and offset already
        // negated.
        Log.d(VerticalResultFragment.class.getSimpleName(), String.format("Values: %f , %f, %f, %f", mFrontOffset, mBackOffset, -mRatio, -mOffset));

        mRequestUpdate = false;



        // Strictly under each tolerance; only the vertical ratio and offset are checked.
        boolean angleOK = (Math.abs(mRatio) <  machine.getAcceptableAngleTolerance());
        // Example: with angle and offset tolerances of 0.05, a ratio of -0.04 and an offset of
        // 0.06 give angleOK true and offsetOK false, so the done button stays blue.
        boolean offsetOK = Math.abs(mOffset) < machine.getAcceptableOffsetTolerance();

        if(angleOK && offsetOK)
            mDoneButton.setBackgroundColor(getResources().getColor(R.color.green_mid));
        else
            mDoneButton.setBackgroundColor(getResources().getColor(R.color.skf_blue));
    }

    /**
     * Live readings are ignored, so the picture and button colour change only through onValue.
     */
    @Override
    public void onLiveValue(double horizontalAngle, double horizontalOffset, double frontFootMove, double backFootMove,
                        double verticalAngle, double verticalOffset, double frontFootShims, double backFootShims,
                        double horizontalRatio, double verticalRatio)
    {
    }
}
