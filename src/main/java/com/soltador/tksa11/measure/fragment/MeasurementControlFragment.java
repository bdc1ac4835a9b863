/*
 * Drives the record button and the three clock-position markers during a measurement. Tolerance
 * callbacks set one OK flag for angle and one for distance, depending on which helper class
 * reports. When both flags are OK the record button is enabled and green and the current marker is
 * filled; otherwise the button is disabled and red and the marker is emptied. State changes move
 * the current marker from nine to twelve to three o'clock, turning the previous one blue and
 * filled and the new one green and outlined. The marker drawables exist only after layout, and the
 * layout listener reapplies the stored state.
 */
package com.soltador.tksa11.measure.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.gc.materialdesign.views.ButtonRectangle;
import com.soltador.tksa11.R;
import com.soltador.tksa11.measure.DeviceInductionHelper;
import com.soltador.tksa11.measure.DeviceMeasureManager;
import com.soltador.tksa11.measure.DeviceRotationHelper;
import com.soltador.tksa11.measure.IDeviceRotationListener;
import com.soltador.tksa11.measure.IToleranceLimitListener;
import com.soltador.tksa11.measure.MeasureState;
import com.soltador.tksa11.measure.drawables.Triangle;
import com.soltador.utilities.FontLoader;
import com.soltador.utilities.Log;

public class MeasurementControlFragment extends Fragment implements IToleranceLimitListener, IDeviceRotationListener {

    private static final String TAG = MeasurementControlFragment.class.getSimpleName();

    public ButtonRectangle mRecordButton;
    private ImageView mNineOClock;
    private ImageView mCurrentView;
    private ImageView mTwelveOClock;
    private ImageView mThreeOClock;
    private int triangleWidth;
    private int triangleHeight;

    
    /**
     * Both flags start false, so the record button stays disabled and red until each helper has
     * reported a non-STOP state.
     */
    private boolean mAngleOK;
    private boolean mDistanceOK;

    /**
     * The last state received is kept so the layout listener can reapply it after the drawables
     * are rebuilt.
     */
    private MeasureState mMeasureState;

    private DeviceMeasureManager mDeviceMeasureManager;

    public static MeasurementControlFragment newInstance() {
        MeasurementControlFragment fragment = new MeasurementControlFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    

    public MeasurementControlFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_measure_controls, container, false);

        mRecordButton = v.findViewById(R.id.record_button);
        mRecordButton.setRippleSpeed(40f);
        mRecordButton.getTextView().setTextSize(22);
        mRecordButton.getTextView().setTypeface(FontLoader.getTypeface(getActivity(), Typeface.BOLD));
        mRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requires setDeviceMeasureManager to have been called first;
                // mDeviceMeasureManager is otherwise null here.
                mDeviceMeasureManager.saveMeasuredValues();
            }
        });

        mNineOClock = v.findViewById(R.id.nine_o_clock);
        mTwelveOClock = v.findViewById(R.id.twelve_o_clock);
        mThreeOClock = v.findViewById(R.id.three_o_clock);

        mNineOClock.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight,
                                       int oldBottom) {

                // The triangle width is two thirds of the nine-o'clock view's width; for example,
                // a view 150 px wide gives 100. That size is used for all three markers.
                triangleWidth = (int) ((right - left) / 1.5f);
                triangleHeight = bottom - top;

                // The three markers differ only in the angle passed: 0, 90 and 180. New drawables
                // start outlined in blue, so colour and fill from any earlier state are lost on
                // each layout change.
                mNineOClock.setImageDrawable(new Triangle(triangleWidth, triangleHeight, getResources().getColor(R.color.skf_blue), 0, true));
                mTwelveOClock.setImageDrawable(new Triangle(triangleWidth, triangleHeight, getResources().getColor(R.color.skf_blue), 90, true));
                mThreeOClock.setImageDrawable(new Triangle(triangleWidth, triangleHeight, getResources().getColor(R.color.skf_blue), 180, true));

                // Replays the stored state onto the new drawables, then reapplies the tolerance
                // fill on the current marker.
                MeasurementControlFragment.this.onNewMeasurementState(mMeasureState);
                updateUIComponents();
            }


        });
        // Nine o'clock is the current marker until a state says otherwise.
        mCurrentView = mNineOClock;
        // No drawables exist yet at this point, so this update affects only the record button.
        updateUIComponents();

        return v;
    }

    public void setDeviceMeasureManager(DeviceMeasureManager deviceManager) {
        mDeviceMeasureManager = deviceManager;
    }

    @Override
    public void onToleranceLimitReached(Class deviceClass, State state) {
        if (deviceClass == DeviceRotationHelper.class) {
            // Only STOP counts as out of tolerance; any other state marks the check as OK.
            mAngleOK = !(State.STOP == state);

            Log.d(TAG, "onToleranceLimitReached mAngleOK " + mAngleOK);
        } else if (deviceClass == DeviceInductionHelper.class) {
            mDistanceOK = !(State.STOP == state);
            Log.d(TAG, "onToleranceLimitReached mDistanceOK " + mDistanceOK);
        }
        // Flags are stored even while hidden, and the UI catches up on the next update.
        if (isVisible()) {
            updateUIComponents();
        }
    }

    private void updateUIComponents() {

        Runnable uiUpdate = new Runnable() {
            @Override
            public void run() {

                if (mAngleOK && mDistanceOK) {

                    mRecordButton.setEnabled(true);
                    mRecordButton.setBackgroundColor(getResources().getColor(R.color.green_mid));

                    // The drawable is null until the first layout has run, so the fill step is
                    // skipped before then.
                    if(mCurrentView.getDrawable() != null) {
                        ((Triangle) mCurrentView.getDrawable()).setFilled(true);
                        mCurrentView.invalidateDrawable(mCurrentView.getDrawable());
                    }

                    // At three o'clock a passing check clears mAngleOK. The button stays enabled
                    // for now, but the next update disables it unless the rotation helper has
                    // reported OK again.
                    if (mCurrentView == mThreeOClock) {
                        mAngleOK = false;
                    }

                } else {

                    mRecordButton.setEnabled(false);
                    mRecordButton.setBackgroundColor(getResources().getColor(R.color.red));

                    if(mCurrentView.getDrawable() != null) {
                        ((Triangle) mCurrentView.getDrawable()).setFilled(false);
                        mCurrentView.invalidateDrawable(mCurrentView.getDrawable());
                    }
                }


            }
        };

        getActivity().runOnUiThread(uiUpdate);

    }

    @Override
    public void onRotationValue(float pitch, float roll) {
    }



    @Override
    public void onNewMeasurementState(MeasureState state) {
        // A null state is ignored, and the previously stored state is kept.
        if (state == null) return;

        // Stored before the checks below, so the layout listener can reapply it once the views and
        // their marker drawables exist.
        mMeasureState = state;

        // Returns if the fragment is detached or the triangles have not been built yet; the layout
        // listener replays the state later.
        if (!isAdded() || mNineOClock.getDrawable() == null) return;

        switch (state) {
            case MeasureNineOClock:
            case MeasureNineOClockCorrected:
                // The button is enabled here regardless of the flags, but the next
                // updateUIComponents call sets it from the flags again.
                mRecordButton.setEnabled(true);

                mCurrentView = mNineOClock;

                ((Triangle) mCurrentView.getDrawable()).setColor(getResources().getColor(R.color.green_mid));
                ((Triangle) mCurrentView.getDrawable()).setFilled(false);
                mCurrentView.invalidateDrawable(mCurrentView.getDrawable());

                break;
            case MeasureTwelveOClock:
            case MeasureTwelveOClockCorrected:
                ((Triangle) mNineOClock.getDrawable()).setColor(getResources().getColor(R.color.skf_blue));
                ((Triangle) mNineOClock.getDrawable()).setFilled(true);
                // Invalidates the view that was current before the switch.
                mCurrentView.invalidateDrawable(mCurrentView.getDrawable());

                mCurrentView = mTwelveOClock;

                ((Triangle) mCurrentView.getDrawable()).setColor(getResources().getColor(R.color.green_mid));
                ((Triangle) mCurrentView.getDrawable()).setFilled(false);
                mCurrentView.invalidateDrawable(mCurrentView.getDrawable());

                break;
            case MeasureThreeOClock:
            case MeasureThreeOClockCorrected:
                ((Triangle) mTwelveOClock.getDrawable()).setColor(getResources().getColor(R.color.skf_blue));
                ((Triangle) mTwelveOClock.getDrawable()).setFilled(true);
                mCurrentView.invalidateDrawable(mCurrentView.getDrawable());

                mCurrentView = mThreeOClock;

                ((Triangle) mCurrentView.getDrawable()).setColor(getResources().getColor(R.color.green_mid));
                ((Triangle) mCurrentView.getDrawable()).setFilled(false);
                mCurrentView.invalidateDrawable(mCurrentView.getDrawable());

                break;
            // Both final states close the three-o'clock marker. mCurrentView stays on three
            // o'clock.
            case MeasurementDone:
            case Corrected:
                ((Triangle) mThreeOClock.getDrawable()).setColor(getResources().getColor(R.color.skf_blue));
                ((Triangle) mThreeOClock.getDrawable()).setFilled(true);
                mCurrentView.invalidateDrawable(mCurrentView.getDrawable());

                // Disabled here, but a later updateUIComponents call with both flags OK would
                // enable it again.
                mRecordButton.setEnabled(false);
                break;
        }
    }

    @Override
    public void onMeasurementComplete() {

    }
}
