// Stand-in for the 3D engine library (a renderer, not rebuilt): only what the app's GL view calls.
package com.soltador.opengllib.script;

/**
 * A scripted animation step, chained to the next one. The stand-in steps end as soon as they
 * start.
 */
public class ScriptState {

    public interface Callback {
        void onComplete();
    }

    private ScriptState mNextState;
    private Callback mCallback;
    private boolean mStarted;
    private boolean mEnded;
    private boolean mAutoStart = true;
    private boolean mLockMovement;
    private float[] mEndUserTransform;

    public void start() {
        mStarted = true;
    }

    /** Ends the step on its first update after start. */
    public void update(float tpf) {
        if (mStarted && !mEnded) {
            mEnded = true;
            if (mCallback != null) {
                mCallback.onComplete();
            }
        }
    }

    public boolean isStarted() {
        return mStarted;
    }

    public boolean isEnded() {
        return mEnded;
    }

    public boolean isAutoStart() {
        return mAutoStart;
    }

    public boolean isLockMovement() {
        return mLockMovement;
    }

    public float[] getEndUserTransform() {
        return mEndUserTransform;
    }

    public ScriptState getNextState() {
        return mNextState;
    }

    public void setNextState(ScriptState next) {
        mNextState = next;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }
}
