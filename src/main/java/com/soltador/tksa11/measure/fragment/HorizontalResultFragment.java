/*
 * Shows live horizontal alignment results while the engine is being moved. On resume it starts
 * horizontal alignment on the measure manager, which then calls back with values. The horizontal
 * ratio, offset and foot moves are stored in inherited fields, and the labels, tick or cross marks
 * and done-button colour are refreshed on the UI thread. Rotation callbacks compare device roll
 * with the three-o'clock target; outside that window a turn overlay is shown, results read as
 * dashes and the done button cannot turn green.
 */
package com.soltador.tksa11.measure.fragment;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltador.objects.Machine;
import com.soltador.tksa11.R;
import com.soltador.tksa11.Tksa11Application;
import com.soltador.tksa11.measure.IDeviceRotationListener;
import com.soltador.tksa11.measure.MeasureState;
import com.soltador.tksa11.measure.drawables.HorizontalResult;
import com.soltador.tksa11.measure.drawables.TurnToThree;
import com.soltador.tksa11.util.GlobalVariables;
import com.soltador.utilities.ValueFormatter;

public class HorizontalResultFragment extends ResultFragment implements IDeviceRotationListener {

    private final static String TAG = "HorizontalResultFragment";
    /**
     * Half-width of the roll window around the three-o'clock target, applied on both sides.
     */
    private static float TOLERANCE = 0.08726646f;  // 5 degrees in radians

    private TextView mAngleCheckbox;
    /**
     * The OK flags hold the verdict of the last update made without the overlay. The done-button
     * check reads them together with the overlay state.
     */
    private boolean mRatioOK;

    private TextView mOffsetCheckbox;
    private boolean mOffsetOK;

    private TextView mAngleResult;
    private TextView mOffsetResult;

    private TurnToThree mOverlay;
    private boolean mOverlayShowing;

    public static HorizontalResultFragment newInstance() {
        HorizontalResultFragment fragment = new HorizontalResultFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public HorizontalResultFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_move_engine, container, false);

        // Inherited fields are filled here so the base class can render the alignment drawing into
        // this view.
        resultView = v.findViewById(R.id.engine_result_view);

        //Setup horizontal alignment view
        alignmentResult = new HorizontalResult(BitmapFactory.decodeResource(getResources(), R.drawable.result_koppling), BitmapFactory.decodeResource(getResources(), R.drawable.result_motor_horitzontal), true);

        // The machine from the ongoing measurement supplies the acceptable angle and offset
        // tolerances used in updateResult.
        Machine machine = ((Tksa11Application) (getActivity().getApplication())).getOngoingMeasurement().getMachine();
        alignmentResult.setMachine(machine);

        //Init result values
        alignmentResult.setAngleString("");
        alignmentResult.setOffsetString("");

        // mDoneButton is dereferenced on the next statement, so it must be assigned by the time
        // setupView returns.
        setupView(v);

        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current live alignment is closed before the manager is started again.
                mDeviceMeasureManager.liveAlignmentDone();
                mDeviceMeasureManager.start();
            }
        });

        mOffsetCheckbox = v.findViewById(R.id.h_offset_checked);
        mAngleCheckbox = v.findViewById(R.id.h_angle_checked);

        mAngleResult = v.findViewById(R.id.h_angle_result);
        mOffsetResult = v.findViewById(R.id.h_offset_result);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The overlay drawable is sized to the full display in pixels, not to this fragment's
        // view.
        mOverlay = new TurnToThree(getActivity(), metrics.widthPixels, metrics.heightPixels);
        v.findViewById(R.id.overlay).setBackground(mOverlay);
        // Starts hidden to match mOverlayShowing, which defaults to false.
        v.findViewById(R.id.overlay).setVisibility(View.INVISIBLE);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Horizontal alignment is restarted on every resume. The update that follows shows the
        // last stored values right away.
        mDeviceMeasureManager.startHorizontalAlignment();

        updateResult();
    }

    @Override
    public void onLiveValue(double horizontalAngle, double horizontalOffset, double frontFootMove, double backFootMove, double verticalAngle, double verticalOffset, double frontFootShims, double backFootShims, double horizontalRatio, double verticalRatio) {
        // Live values go through exactly the same path as final values.
        onValue(horizontalAngle, horizontalOffset, frontFootMove, backFootMove, verticalAngle, verticalOffset, frontFootShims, backFootShims, horizontalRatio, verticalRatio);
    }

    @Override
    public void onValue(double horizontalAngle, double horizontalOffset, double frontFootMove, double backFootMove, double verticalAngle, double verticalOffset, double frontFootShims, double backFootShims, double horizontalRatio, double verticalRatio) {
        // Only the horizontal angle, ratio, offset and foot moves are kept; the vertical and shim
        // arguments are ignored here.
        mAngle = (float) horizontalAngle;
        mRatio = (float) horizontalRatio;

        mFrontOffset = (float) frontFootMove;
        mBackOffset = (float) backFootMove;
        mOffset = (float) horizontalOffset;

        Log.d(TAG, "onValue: horizontal ratio " + mRatio);
        // While hidden, values are still stored, and the next onResume displays them.
        if (isVisible()) {
            updateResult();
        }

    }

    @Override
    protected void updateResult() {
        // All view work is posted to the UI thread, so this method can be called from a callback
        // on any thread.
        Runnable uiUpdate = new Runnable() {
            @Override
            public void run() {

                if (!mOverlayShowing) {
                    HorizontalResultFragment.super.updateResult();
                    // The angle label is formatted from mRatio, not mAngle.
                    mAngleResult.setText(ValueFormatter.getInstance(null).fromAngleValue(mRatio, true));
                    mOffsetResult.setText(ValueFormatter.getInstance(null).fromOffsetValue(mOffset, true));

                    Machine machine = ((Tksa11Application) (getActivity().getApplication())).getOngoingMeasurement().getMachine();

                    // Both tests are strict. With a tolerance of 0.05, a ratio of -0.05 gives abs
                    // 0.05, which is not below 0.05, so a cross is shown.
                    mRatioOK = Math.abs(mRatio) < machine.getAcceptableAngleTolerance();
                    mOffsetOK = Math.abs(mOffset) < machine.getAcceptableOffsetTolerance();

                    if (mRatioOK) {
                        mAngleCheckbox.setTextColor(getResources().getColor(R.color.green_mid));
                        mAngleCheckbox.setText("✓");
                    } else {
                        mAngleCheckbox.setTextColor(getResources().getColor(R.color.red));
                        mAngleCheckbox.setText("✗");
                    }

                    if (mOffsetOK) {
                        mOffsetCheckbox.setTextColor(getResources().getColor(R.color.green_mid));
                        mOffsetCheckbox.setText("✓");
                    } else {
                        mOffsetCheckbox.setTextColor(getResources().getColor(R.color.red));
                        mOffsetCheckbox.setText("✗");
                    }

                } else {
                    // If the overlay is shown, we don't know the actual numbers
                    mFrontMove.setText("-");
                    mBackMove.setText("-");
                }

                // Set done button color if values are ok
                if (mRatioOK && mOffsetOK && !mOverlayShowing) {
                    mDoneButton.setBackgroundColor(getResources().getColor(R.color.green_mid));
                } else {
                    mDoneButton.setBackgroundColor(getResources().getColor(R.color.skf_blue));
                }
            }
        };

        getActivity().runOnUiThread(uiUpdate);
    }

    private void showOverlay() {

        Runnable uiUpdate = new Runnable() {
            @Override
            public void run() {

                // Visibility is checked again when the runnable runs, because the fragment may
                // have been hidden after posting. The flag changes only if the view actually
                // changed.
                if (isVisible()) {
                    getView().findViewById(R.id.overlay).setVisibility(View.VISIBLE);
                    mOverlayShowing = true;
                }
            }
        };


        getActivity().runOnUiThread(uiUpdate);
    }

    private void removeOverlay() {

        Runnable uiUpdate = new Runnable() {
            @Override
            public void run() {
                if (isVisible()) {
                    getView().findViewById(R.id.overlay).setVisibility(View.INVISIBLE);
                    mOverlayShowing = false;
                }
            }
        };

        getActivity().runOnUiThread(uiUpdate);
    }

    @Override
    public void onRotationValue(float pitch, float roll) {

        if (isVisible()) {

            // For example, with a target roll of 1.5708 the window runs from about 1.4835 to
            // 1.6581.
            float minRoll = (MeasureState.MeasureThreeOClock.getTargetRoll() - TOLERANCE);
            float maxRoll = (MeasureState.MeasureThreeOClock.getTargetRoll() + TOLERANCE);

            // In demo mode the overlay is never toggled.
            if (GlobalVariables.isDemoMode) return;

            // Both comparisons are strict, so a roll exactly on minRoll or maxRoll neither shows
            // nor removes the overlay and the current state stays.
            if (!mOverlayShowing && (roll < minRoll || roll > maxRoll)) {
                showOverlay();
            } else if (mOverlayShowing && (roll > minRoll && roll < maxRoll)) {
                removeOverlay();
            }
        }
    }

    @Override
    public void onMeasurementComplete() {

    }

    @Override
    public void onNewMeasurementState(MeasureState state) {

    }
}
