/*
 * Tests two record-step controls. The first drives a DeviceRotationHelper by hand with repeated
 * accelerometer samples while the align state is active, and collects every tolerance notification
 * it sends. The second adds MeasurementControlFragment to a bare FragmentActivity, sends a clock
 * state, and checks that the matching marker image gets a drawable.
 */
package com.soltador.tksa11.measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.soltador.tksa11.R;
import com.soltador.tksa11.measure.fragment.MeasurementControlFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The record step's controls: the roll tolerance and the clock markers.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasurementControlTest {

    @Test
    public void alignStatesReportNoRollTolerance() throws Exception {
        DeviceRotationHelper rotation = new DeviceRotationHelper();
        // Collects every State the helper reports, in order, so the final assertion sees both the
        // count and the values.
        List<IToleranceLimitListener.State> states = new ArrayList<>();
        rotation.addListener(new IToleranceLimitListener() {
            @Override
            public void onToleranceLimitReached(Class source, State state) {
                states.add(state);
            }

            @Override
            public void onNewMeasurementState(MeasureState state) {
            }

            @Override
            public void onMeasurementComplete() {
            }
        });
        // start() is called before the state and the samples are fed.
        rotation.start();
        rotation.onNewMeasurementState(MeasureState.AlignHorizontal);
        // A roll of -1 rad, the value that marks states without a clock position.
        for (int i = 0; i < 60; i++) {
            rotation.onAccelerometerValue(Math.sin(1), Math.cos(1), 0);
            // The same sample is fed 60 times, each followed by reapplyMeasuredValues, so the
            // helper processes many readings of one roll.
            rotation.reapplyMeasuredValues();
        }
        // List.of equality means exactly one notification, STOP. Sixty identical samples must not
        // produce repeated notifications or any other state.
        assertEquals(List.of(IToleranceLimitListener.State.STOP), states);
    }

    @Test
    public void stateArrivingBeforeTheFirstLayoutIsShownOnceTheMarkersExist() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MeasurementControlFragment controls = MeasurementControlFragment.newInstance();
        // commitNow runs the transaction synchronously, so the fragment's view exists before the
        // state is sent.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, controls).commitNow();
        controls.onNewMeasurementState(MeasureState.MeasureNineOClock);
        // The state is passed in directly; idling runs any work it posted to the main looper
        // before the marker is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(((ImageView) controls.getView().findViewById(R.id.nine_o_clock)).getDrawable());
    }
}
