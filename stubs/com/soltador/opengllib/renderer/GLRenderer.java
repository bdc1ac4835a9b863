// Stand-in for the 3D engine library (a renderer, not rebuilt): only what the app's GL view calls.
package com.soltador.opengllib.renderer;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.soltador.opengllib.spatial.Node;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** Clears to the background colour, runs the queued tasks and ticks its listener; draws no meshes. */
public class GLRenderer implements GLSurfaceView.Renderer {

    private final Node mRootNode = new Node();
    private final ConcurrentLinkedQueue<Callable> mQueue = new ConcurrentLinkedQueue<>();
    private final float[] mBackground = {0, 0, 0, 1};
    private IRendererListener mListener;
    private float mFrustum;
    private boolean mUseVBOs;
    private long mLastFrame;

    public void setViewFrustum(float zoom) {
        mFrustum = zoom;
    }

    public void setBackgroundColor(float r, float g, float b, float a) {
        mBackground[0] = r;
        mBackground[1] = g;
        mBackground[2] = b;
        mBackground[3] = a;
    }

    public void setRendererListener(IRendererListener listener) {
        mListener = listener;
    }

    public void setUseVBOs(boolean useVBOs) {
        mUseVBOs = useVBOs;
    }

    public void enqueue(Callable task) {
        mQueue.add(task);
    }

    public Node getRootNode() {
        return mRootNode;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        if (mListener != null) {
            mListener.notifyRendererInitialized();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        Callable task;
        while ((task = mQueue.poll()) != null) {
            try {
                task.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        long now = System.nanoTime();
        float tpf = mLastFrame == 0 ? 0 : (now - mLastFrame) / 1e9f;
        mLastFrame = now;
        if (mListener != null) {
            mListener.update(tpf);
        }
        GLES20.glClearColor(mBackground[0], mBackground[1], mBackground[2], mBackground[3]);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }
}
