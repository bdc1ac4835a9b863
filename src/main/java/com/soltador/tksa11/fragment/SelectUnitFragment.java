/*
 * Shows a swipe-to-refresh list of measuring units found by a scan, and reports the user's pick to
 * the host activity through OnSelectUnitListener. The host must implement that interface. The
 * fragment asks the host to scan on every resume and on each swipe refresh, and clears the list
 * before a swipe-started scan. Results come in through the public addDevice, clearDeviceList and
 * setIsScanning methods. mDevices backs the adapter, so each change to it is followed by
 * notifyDataSetChanged. A list footer shows a spinner while scanning and a "pull to refresh" text
 * otherwise, with an animated handover when a scan ends, and an optional demo button reports a
 * null unit.
 */
package com.soltador.tksa11.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gc.materialdesign.views.ButtonRectangle;
import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.tksa11.R;
import com.soltador.utilities.FontLoader;
import com.soltador.utilities.Log;

import java.util.ArrayList;
import java.util.List;

public class SelectUnitFragment extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    public static final String TAG = SelectUnitFragment.class.getSimpleName();
    /**
     * Key for bundle.
     */
    private static final String KEY_SHOW_DEMO_BUTTON = "show_demo_button";

    // Views
    /**
     * Button to switch to demo mode.
     */
    private ButtonRectangle mDemoButton;
    /**
     * Arrayadapter for ListView.
     */
    private SelectUnitAdapter mAdapter;
    /**
     * Swipe to refresh layout.
     */
    private SwipeRefreshLayout mSwipeLayout;
    /**
     * Listview of units.
     */
    private ListView mListView;
    /**
     * Footer that has the "pull to refresh" text and spinner.
     */
    private View mFooterView;
    /**
     * Pull to refresh TextView
     */
    private TextView mPullToRefreshView;
    /**
     * Actual progress spinner.
     */
    private ProgressBarCircularIndeterminate mProgressBarView;

    // Model
    /**
     * Set to true while we are scanning
     */
    private boolean mScanning;
    /**
     * List of tksa11 devices.
     */
    private List<MeasuringUnit> mDevices = new ArrayList<>();
    /**
     * True if we show demo button.
     */
    private boolean mShowDemoButton;

    // Listener
    /**
     * Listener for calling activity.
     */
    private OnSelectUnitListener mListener;

    // Constructor
    public static SelectUnitFragment newInstance(boolean showDemoButton) {
        // The flag goes into the arguments bundle rather than a field, because the framework keeps
        // arguments when it recreates the fragment.
        SelectUnitFragment fragment = new SelectUnitFragment();
        Bundle b = new Bundle();
        b.putBoolean(KEY_SHOW_DEMO_BUTTON, showDemoButton);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh list replaces the field initializer's list, and the adapter is built on this
        // same instance, so later adds and clears on mDevices appear in the ListView once
        // notifyDataSetChanged runs.
        mDevices = new ArrayList<>();
        mAdapter = new SelectUnitAdapter(getActivity(), mDevices);
        Bundle args = getArguments();
        setHasOptionsMenu(true);
        // Check if the demo button should be shown
        if (args != null) {
            // The default of true applies only when the key is absent; with no arguments at all
            // the field keeps its default of false.
            mShowDemoButton = args.getBoolean(KEY_SHOW_DEMO_BUTTON, true);
        }
    }

    /**
     * Navigate back to reportListActivity
     *
     * @param item MenuItem
     * @return boolean
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up navigation pops one back stack entry if there is one; with an empty stack the item
        // falls through to super so the activity can handle it.
        if (item.getItemId() == android.R.id.home) {
            Log.d(TAG, "onOptionsItemSelected: home");
            FragmentManager fm = getFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                Log.d(TAG, "onOptionsItemSelected: pop backstack");
                fm.popBackStack();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Each item is checked for null first, so a menu without some of these ids is tolerated.
        if (menu != null) {
            if (menu.findItem(R.id.settings) != null) {
                menu.findItem(R.id.settings).setVisible(false);
            }
            if (menu.findItem(R.id.help) != null) {
                menu.findItem(R.id.help).setVisible(false);
            }
            if (menu.findItem(R.id.legal) != null) {
                menu.findItem(R.id.legal).setVisible(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is set in onAttach, so it is non-null here, and a new scan is requested on
        // every resume, including a return from the background.
        mListener.onScanRequest();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_select_unit, container, false);

        // Create demo dev button
        mDemoButton = v.findViewById(R.id.demo_mode_button);
        mDemoButton.setRippleSpeed(60f);
        mDemoButton.getTextView().setTypeface(FontLoader.getTypeface(getActivity(), 2));
        mDemoButton.getTextView().setTextSize(20);
        mDemoButton.setOnClickListener(this);

        if (mShowDemoButton) {
            mDemoButton.setVisibility(View.VISIBLE);
        } else {
            mDemoButton.setVisibility(View.GONE);
        }

        // Swipe to refresh
        mSwipeLayout = v.findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);

        // Footer view
        mFooterView = inflater.inflate(R.layout.footer_select_unit, null);
        mProgressBarView = mFooterView.findViewById(R.id.progressBarCircularIndeterminate);
        mPullToRefreshView = mFooterView.findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setTypeface(FontLoader.getTypeface(getContext(), 2));

        // Listview with items
        mListView = v.findViewById(android.R.id.list);
        // The footer is added before setAdapter, which older ListView versions require. It
        // occupies the position after the last device, so with 3 devices a tap on the footer
        // reports position 3.
        mListView.addFooterView(mFooterView);
        mListView.setAdapter(mAdapter);

        // Start scanning animation
        setIsScanning(true);
        mListView.setOnItemClickListener(this);
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails fast at attach time if the host activity does not implement the
            // callbacks this fragment calls.
            mListener = (OnSelectUnitListener) activity;
        } catch (ClassCastException castException) {
            throw new ClassCastException(activity.toString() + " must implement OnSelectDeviceListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_SHOW_DEMO_BUTTON, mShowDemoButton);
    }

    /**
     * Set the scanning state and update text/spinner correspondingly.
     *
     * @param isScanning Set to true when we are scanning, false otherwise.
     */
    public void setIsScanning(boolean isScanning) {
        // Calls made before onCreateView, or with no view, are ignored and leave mScanning
        // unchanged.
        if (mFooterView == null) {
            return;
        }
        // We always shut any refresh indicator off here
        mSwipeLayout.setRefreshing(false);

        // When we are scanning, swipe progress is disabled.
        mSwipeLayout.setEnabled(!isScanning);
        // Three cases: starting a scan shows the spinner; stopping after a scan (mScanning still
        // true) animates the handover; stopping when no scan was running just swaps visibility.
        if (isScanning) {
            mPullToRefreshView.setVisibility(View.GONE);
            mProgressBarView.setVisibility(View.VISIBLE);
        } else if (mScanning) {
            // Fancy animation when transisioning from Scanning to ready again
            onScanEnded();
        } else {
            mPullToRefreshView.setVisibility(View.VISIBLE);
            mProgressBarView.setVisibility(View.GONE);
        }
        // The flag is updated only after the branch, because the branch reads mScanning as the
        // previous state.
        mScanning = isScanning;
    }

    /**
     * Add device to the device list.
     *
     * @param device Device to add to device list
     */
    public void addDevice(MeasuringUnit device) {
        // The device must be non-null because its serial number is read for the log, and
        // duplicates are not filtered out.
        Log.d(TAG, "addDevice(" + device.getSerialNo() + ")");
        mDevices.add(device);
        mAdapter.notifyDataSetChanged();
    }

    public void clearDeviceList() {
        Log.v(TAG, "clearDeviceList()");
        mDevices.clear();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // A tap on the footer gives a position equal to mDevices.size(), so get throws and the
            // tap is only logged instead of reaching the listener.
            mListener.onUnitSelected(mDevices.get(position));
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, "Failed to select unit, it was not in device list.", e);
        }
    }

    @Override
    public void onRefresh() {
        Log.i(TAG, "User requested refresh");
        // The list is emptied before the scan request so it shows only units found by the new
        // scan.
        clearDeviceList();
        mListener.onScanRequest();
    }

    private void onScanEnded() {

        // Fade in the "Pull to refresh" text
        Animation fadeInAnim = new AlphaAnimation(0, 1);
        // The text is made visible when the fade starts, so it appears through the fade rather
        // than popping in.
        fadeInAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mPullToRefreshView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // The fade waits 2000 ms and then runs 500 ms, so the text is fully shown 2500 ms after
        // the scan ends, well after the 200 ms spinner shrink.
        fadeInAnim.setStartOffset(2000);
        fadeInAnim.setDuration(500);

        // Scale down the progress spinner
        Animation scaleDownAnim = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // The spinner shrinks from full size to zero about its own centre, and is only set to GONE
        // when that animation ends, so the footer keeps its height until then.
        scaleDownAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mProgressBarView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        scaleDownAnim.setDuration(200);
        mPullToRefreshView.startAnimation(fadeInAnim);
        mProgressBarView.startAnimation(scaleDownAnim);
    }

    @Override
    public void onClick(View view) {
        // A null unit passed to onUnitSelected stands for the demo choice, so the listener must
        // accept null.
        if (view == mDemoButton) {
            mListener.onUnitSelected(null);
        }
    }

    /**
     * Activity has to implement this.
     */
    public interface OnSelectUnitListener {
        /**
         * Called on every resume and on each swipe refresh.
         */
        void onScanRequest();

        void onUnitSelected(MeasuringUnit device);
    }
}
