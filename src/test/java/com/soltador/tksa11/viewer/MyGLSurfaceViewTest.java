/*
 * Tests MyGLSurfaceView with the application's scene and with roll updates from a
 * DeviceRotationHelper. The scene is attached to the view's user-movement node only on the
 * renderer's next frame after onResume. The test draws that frame by hand through the private
 * renderer field. Afterwards the view follows the roll, with continuous rendering, while a clock
 * position is measured. It returns to an exact default position, rendering when dirty, once
 * MeasurementDone arrives, and follows the roll again for a corrected position.
 */
package com.soltador.tksa11.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Looper;

import com.soltador.opengllib.Tksa11GLSurfaceView;
import com.soltador.opengllib.renderer.GLRenderer;
import com.soltador.tksa11.Tksa11Application;
import com.soltador.tksa11.measure.DeviceRotationHelper;
import com.soltador.tksa11.measure.MeasureState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class MyGLSurfaceViewTest {

    /** Feeds one accelerometer sample (unit frame) and lets the helper's filter pass it on. */
    private static void tilt(DeviceRotationHelper rotation, double x, double y) throws Exception {
        // Only one sample is fed, then reapplyMeasuredValues runs 60 times, so the view receives
        // the processed value of that single reading.
        rotation.onAccelerometerValue(x, y, 0);
        for (int i = 0; i < 60; i++) {
            rotation.reapplyMeasuredValues();
        }
    }

    @Test
    public void showsTheSceneAndTurnsWithTheRollWhileAPositionIsMeasured() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Tksa11Application app = (Tksa11Application) activity.getApplication();
        MyGLSurfaceView view = new MyGLSurfaceView(activity);
        activity.setContentView(view);

        // The scene arrives after the view was made: resuming shows it, from the GL thread's next
        // frame.
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        // The serial executor runs tasks in order, so once marker has run, the scene load queued
        // by the application has finished; idling then delivers its result.
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get();
        shadowOf(Looper.getMainLooper()).idle();
        view.onResume();
        // After onResume and before any frame is drawn, the scene still has no parent.
        assertNull(app.getScene().getParent());
        // The renderer is a private field, read by reflection, so renaming mRenderer breaks the
        // test with NoSuchFieldException. onDrawFrame is then called with a null GL on the test
        // thread.
        Field renderer = Tksa11GLSurfaceView.class.getDeclaredField("mRenderer");
        renderer.setAccessible(true);
        ((GLRenderer) renderer.get(view)).onDrawFrame(null);
        assertSame(view.getUserMovement(), app.getScene().getParent());

        DeviceRotationHelper rotation = new DeviceRotationHelper();
        // The view itself is the listener, so state changes and rolls reach it directly.
        rotation.addListener(view);
        rotation.start();
        rotation.onNewMeasurementState(MeasureState.MeasureNineOClock);
        // Continuous rendering starts as soon as a clock position is being measured, before any
        // tilt.
        assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, view.getRenderMode());
        tilt(rotation, -1, 0);
        // A sample of (-1, 0) turns the view by π/2, matched within 1e-3.
        assertEquals(Math.PI / 2, view.getRotationZ(), 1e-3);
        assertFalse(view.isInDefaultPosition());

        // Done: back to the default position, no longer following the roll.
        rotation.onNewMeasurementState(MeasureState.MeasurementDone);
        tilt(rotation, 1, 0);
        // After MeasurementDone a new tilt is ignored and the rotation is exactly zero, hence the
        // zero tolerance.
        assertEquals(0, view.getRotationZ(), 0);
        assertTrue(view.isInDefaultPosition());
        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, view.getRenderMode());

        rotation.onNewMeasurementState(MeasureState.MeasureThreeOClockCorrected);
        tilt(rotation, 1, 0);
        // The opposite sample (1, 0) gives -π/2, so the sign of x sets the direction of the turn.
        assertEquals(-Math.PI / 2, view.getRotationZ(), 1e-3);
        view.onPause();
    }
}
