package com.soltador.tksa11.viewer;

import android.content.Context;
import android.util.AttributeSet;

import com.soltador.opengllib.Tksa11GLSurfaceView;
import com.soltador.tksa11.Tksa11Application;
import com.soltador.tksa11.measure.IDeviceRotationListener;
import com.soltador.tksa11.measure.IMeasureStateListener;
import com.soltador.tksa11.measure.MeasureState;
import com.soltador.utilities.Log;

/**
 * Shows the application's scene. While a clock position is measured the scene turns about the
 * shaft (z) axis with the roll it is told and is rendered continuously; in the other states it
 * stands in its default position and is rendered on request only.
 */
public class MyGLSurfaceView extends Tksa11GLSurfaceView implements IDeviceRotationListener, IMeasureStateListener {

    private static final String TAG = MyGLSurfaceView.class.getSimpleName();

    private final float[] mAngles = new float[3];
    private boolean mFollowRoll;

    public MyGLSurfaceView(Context context) {
        super(context);
    }

    public MyGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called from the constructor of the base class, before the fields above are set. The scene
     * is loaded by the application at start and may not be there yet: onResume asks again.
     */
    @Override
    protected void readResources() {
        setScene(((Tksa11Application) getContext().getApplicationContext()).getScene());
        if (mScene != null) {
            fadeOutCover();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mScene == null) {
            readResources();
        }
    }

    @Override
    public void onRotationValue(float pitch, float roll) {
        if (mFollowRoll) {
            turn(roll);
        }
    }

    @Override
    public void onNewMeasurementState(MeasureState state) {
        Log.d(TAG, "onNewMeasurementState " + state);
        // States without a clock position have the target roll -1.
        mFollowRoll = state != null && state.getTargetRoll() != -1.0f;
        setVisible(mFollowRoll);
        if (!mFollowRoll) {
            turn(0);
            setInDefaultPosition(true);
            requestRender();
        }
    }

    @Override
    public void onMeasurementComplete() {
    }

    private void turn(float roll) {
        mAngles[2] = roll;
        setSceneTransform(mAngles);
    }
}
