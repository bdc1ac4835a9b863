/*
 * Presents the choices after a measurement: measure again, finish, or go on to vertical alignment.
 * It colours the finish and align buttons by whether the last readings fell within the machine's
 * tolerances. Readings arrive through onValue or onLiveValue, which only store the horizontal and
 * vertical ratios and offsets. onAttach compares the stored values with the ongoing measurement's
 * machine tolerances and caches two pass flags, and updateUI turns those flags into button
 * colours. The host activity must implement MeasurementSelectionFragmentListener, and
 * setDeviceMeasureManager must be called before the remeasure or align button is pressed.
 */
package com.soltador.tksa11.measure.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.gc.materialdesign.views.ButtonRectangle;
import com.soltador.objects.Machine;
import com.soltador.tksa11.R;
import com.soltador.tksa11.Tksa11Application;
import com.soltador.tksa11.measure.DeviceMeasureManager;
import com.soltador.tksa11.measure.ICalculationsListener;
import com.soltador.utilities.FontLoader;

/**
 * Shown after measurement is completed.
 *
 */
public class MeasurementSelectionFragment extends Fragment implements ICalculationsListener {

	@SuppressWarnings("unused")
	private final static String TAG = MeasurementSelectionFragment.class.getSimpleName();

	private ButtonRectangle mRemeasureButton;
	private ButtonRectangle mDoneButton;
	private ButtonRectangle mAlignButton;
	private float mLatestHorizontalRatio;
	private float mLatestHorizontalOffset;
	private float mLatestVerticalRatio;
	private float mLatestVerticalOffset;
	/**
	 * Both flags are assigned only in onAttach, so the colours reflect the readings stored at
	 * attach time, not those from later onValue calls.
	 */
	private boolean mRatioOK;
	private boolean mOffsetOK;

	private MeasurementSelectionFragmentListener mFragmentListener;
	private DeviceMeasureManager mDeviceMeasureManager;

	// ***********************************************************
	// Lifecycle methods
	// ***********************************************************
	public static MeasurementSelectionFragment newInstance()
	{
		MeasurementSelectionFragment fragment = new MeasurementSelectionFragment();

		Bundle args = new Bundle();
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Interface that an activity must implement in order to get events
	 * from this fragment.
	 */
	public interface MeasurementSelectionFragmentListener
	{
		public void onMeasurementDone();
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		try
		{
			// The cast fails unless the activity implements the listener; the exception is
			// rethrown with a message that names the activity.
			mFragmentListener = (MeasurementSelectionFragmentListener) activity;
		}
		catch(ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement MeasurementSelectionFragmentListener");
		}
		
		// The ongoing measurement's machine supplies the angle and offset tolerances that both
		// flags are checked against.
		Tksa11Application application = (Tksa11Application)getActivity().getApplication();
		Machine machine = application.getOngoingMeasurement().getMachine();
		// Both axes must be strictly under the tolerance. Example: with an angle tolerance of
		// 0.05, a horizontal ratio of 0.03 and a vertical ratio of -0.06 give an absolute value of
		// 0.06, which is not under 0.05, so mRatioOK is false.
		mRatioOK = Math.abs(mLatestHorizontalRatio) < machine.getAcceptableAngleTolerance() &&
				Math.abs(mLatestVerticalRatio) < machine.getAcceptableAngleTolerance();
		mOffsetOK = Math.abs(mLatestHorizontalOffset) < machine.getAcceptableOffsetTolerance() &&
				Math.abs(mLatestVerticalOffset) < machine.getAcceptableOffsetTolerance();
		
		// The buttons may not exist yet at attach time; onCreateView calls updateUI itself, so
		// colours are refreshed here only when the fragment is already shown.
		if(isVisible())
			updateUI();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_measure_selection, container, false);

		mRemeasureButton = view.findViewById(R.id.remeasure_button);
		// A NullPointerException while styling this button is printed and skipped; the other two
		// buttons are styled without this guard.
		try {
			mRemeasureButton.setRippleSpeed(60f);
			mRemeasureButton.getTextView().setTextSize(22);
			mRemeasureButton.getTextView().setTypeface(FontLoader.getTypeface(getActivity(), 1));
		} catch (NullPointerException e)
		{
			e.printStackTrace();
		}

		// mDeviceMeasureManager is read when the button is clicked, so it must be set through
		// setDeviceMeasureManager before this button or the align button can be pressed.
		mRemeasureButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Start the measurement again
				mDeviceMeasureManager.start();
			}
		});

		mDoneButton = view.findViewById(R.id.done_button);
		mDoneButton.setRippleSpeed(60f);
		mDoneButton.getTextView().setTextSize(22);
		mDoneButton.getTextView().setTypeface(FontLoader.getTypeface(getActivity(), 1));
		mDoneButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Tell fragment listener
				mFragmentListener.onMeasurementDone();
			}
		});
		
		mAlignButton = view.findViewById(R.id.align_button);
		mAlignButton.setRippleSpeed(60f);
		mAlignButton.getTextView().setTextSize(22);
		mAlignButton.getTextView().setTypeface(FontLoader.getTypeface(getActivity(), 1));
		mAlignButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Start the vertical alignment
				mDeviceMeasureManager.startVerticalAlignment();
			}
		});
		
		// Applies the flags computed in onAttach as soon as the buttons exist.
		updateUI();
		
		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	public void setDeviceMeasureManager(DeviceMeasureManager deviceMeasureManager)
	{
		mDeviceMeasureManager = deviceMeasureManager;
	}

	// ***********************************************************
	// Methods from ICalculationsListener
	// ***********************************************************
	@Override
	public void onValue(double horizontalAngle, double horizontalOffset, double frontFootMove, double backFootMove,
						double verticalAngle, double verticalOffset, double frontFootShims,
						double backFootShims, double horizontalRatio, double verticalRatio)
	{
		// Only ratios and offsets are kept, as they are all the tolerance check uses.
		mLatestHorizontalRatio = (float)horizontalRatio;
		// The values are only stored here; neither the pass flags nor the button colours change.
		mLatestHorizontalOffset = (float)horizontalOffset;
		mLatestVerticalRatio = (float)verticalRatio;
		mLatestVerticalOffset = (float)verticalOffset;
		
	}

	@Override
	public void onLiveValue(double horizontalAngle, double horizontalOffset, double frontFootMove, double backFootMove,
						double verticalAngle, double verticalOffset, double frontFootShims,
						double backFootShims, double horizontalRatio, double verticalRatio) {
		// Live values are handled like final ones.
		this.onValue(horizontalAngle, horizontalOffset, frontFootMove, backFootMove, verticalAngle, verticalOffset, frontFootShims, backFootShims, horizontalRatio, verticalRatio);

	}

	private void updateUI()
	{
		// When both checks pass, the done button is green and the align button blue; otherwise the
		// colours swap so the align button is highlighted. Example: mRatioOK true and mOffsetOK
		// false give a blue done button and a green align button.
		Runnable uiUpdate = new Runnable()
		{
			
			@Override
			public void run()
			{
				if(mRatioOK && mOffsetOK)
				{
					mDoneButton.setBackgroundColor(getResources().getColor(R.color.green_mid));
					mAlignButton.setBackgroundColor(getResources().getColor(R.color.skf_blue));
				}
				else
				{
					mDoneButton.setBackgroundColor(getResources().getColor(R.color.skf_blue));
					mAlignButton.setBackgroundColor(getResources().getColor(R.color.green_mid));
				}
			}
		};

		// Posting through runOnUiThread lets updateUI be called from any thread, but the fragment
		// must be attached because getActivity() is used here and getResources() inside run.
		getActivity().runOnUiThread(uiUpdate);

	}
}
