/*
 * Hosts an OpenGL ES 2 scene whose renderer is a GLRenderer, with the scene hung under a
 * user-movement node that takes the user's rotation. update(tpf) does three things: it advances a
 * singly linked chain of ScriptState objects, turns the velocity left by touch drags into decaying
 * rotations of that node, and eases the zoom toward a target. Scene-graph changes made by setScene
 * and setScript go through the renderer's queue. Render mode is continuous only while the view is
 * both visible and asked to render continuously. Subclasses supply readResources(), which the
 * constructor calls before the renderer is attached.
 */
package com.soltador.opengllib;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.soltador.opengllib.math.Quaternion;
import com.soltador.opengllib.math.Vector3f;
import com.soltador.opengllib.renderer.GLRenderer;
import com.soltador.opengllib.renderer.IRendererListener;
import com.soltador.opengllib.script.HideSpatial;
import com.soltador.opengllib.script.ScriptState;
import com.soltador.opengllib.shader.AbstractMaterial;
import com.soltador.opengllib.shader.SimpleTexturedMaterial;
import com.soltador.opengllib.spatial.Geometry;
import com.soltador.opengllib.spatial.Node;
import com.soltador.opengllib.spatial.ScreenCover;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

public abstract class Tksa11GLSurfaceView extends GLSurfaceView implements IRendererListener
{
    private static final String TAG = "AbstractGLSurfaceView";
    protected GLRenderer mRenderer;
    /**
     * RGBA components passed to the renderer as its clear color.
     */
    private static final float[] BACKGROUND_COLOR = new float[]{0.93f, 0.93f, 0.93f, 1.0f};
    private static final float HALF_PI = 1.5707964f;
    private static final float PI = 3.1415927f;
    private static final float TWO_PI = 6.2831855f;
    protected Node mScene;
    private boolean mShouldRenderContinuously;
    private boolean mVisible;
    protected ScriptState mCurrentScriptState;
    private ScreenCover mScreenCover;
    private float mRotationX;
    private float mRotationY;
    private float mRotationZ;
    /**
     * Parent of the current scene under the renderer's root. User and script rotations are applied
     * to this node, so the scene's own transforms are left untouched.
     */
    private Node mUserMovementNode = new Node();
    private List<IGLViewListener> mGLViewListeners;
    protected ScriptState.Callback mCallbackForScript;
    /**
     * Cleared by any touch accepted while free rotation is on and by setSceneTransform.
     */
    private boolean mInDefaultPosition = true;

    private boolean mAllowFreeRotation = false;
    private float velocityX = 0;
    private float velocityY = 0;
    /**
     * Cap on each drag velocity, in degrees of rotation per update.
     */
    private float velocityMaxSpeed = 10;
    private float mLastX = 0;
    private float mLastY = 0;

    /**
     * A bound of -1 means that side is unbounded, so -1 itself cannot serve as a real limit.
     */
    private float mRotationZMin = -1;
    private float mRotationZMax = -1;

    private Quaternion mTempRotation = new Quaternion();

    /**
     * Value handed to setViewFrustum. mCurrentZoom eases toward mTargetZoom in update().
     */
    private float mDefaultZoom = 35.0f;
    private float mCurrentZoom = mDefaultZoom;
    private float mTargetZoom = mDefaultZoom;

    //For TKSA 6.1
    protected boolean mUsingTksa61 = true;

    public Tksa11GLSurfaceView(Context context)
    {
        super(context);

        mGLViewListeners = new ArrayList<IGLViewListener>();

        // Must run before setViewFrustum, because it is what creates mRenderer.
        _AbstractGLSurfaceView();
        mRenderer.setViewFrustum(mDefaultZoom);
    }

    public Tksa11GLSurfaceView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        mGLViewListeners = new ArrayList<IGLViewListener>();

        _AbstractGLSurfaceView();
        mRenderer.setViewFrustum(mDefaultZoom);
    }

    /**
     * GLSurfaceView requires the EGL version and config chooser to be set before setRenderer, and
     * setRenderMode (reached through setShouldRenderContinuously) only after it. readResources()
     * runs inside this class's constructor, so a subclass's own field initializers have not run
     * yet when it is called.
     */
    protected void _AbstractGLSurfaceView()
    {
        setEGLContextClientVersion(2);
        setEGLConfigChooser(new MultisampleConfigChooser());
        setPreserveEGLContextOnPause(true);
        getHolder().setFormat(PixelFormat.RGB_565);

        mRenderer = new GLRenderer();
        mRenderer.setBackgroundColor(BACKGROUND_COLOR[0], BACKGROUND_COLOR[1], BACKGROUND_COLOR[2], BACKGROUND_COLOR[3]);

        readResources();

        mRenderer.setRendererListener(this);
        setRenderer(mRenderer);
        setShouldRenderContinuously(false);

        mRenderer.setUseVBOs(false);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Only asks for continuous rendering; verifyRendering switches to it only once
        // setVisible(true) has also been called.
        setShouldRenderContinuously(true);
    }

    public void setScene(Node scene)
    {
        if (scene != null)
        {
            mScene = scene;
            // The user node is re-parented on the GL thread through the queue, so the new scene
            // becomes visible only when the queue is processed.
            // Attach user node to scene.
            mRenderer.enqueue(new Callable(){
                @Override
                public Object call() throws Exception
                {
                    mUserMovementNode.detachAll();

                    mUserMovementNode.attachChild(mScene);
                    mRenderer.getRootNode().attachChild(mUserMovementNode);
                    mUserMovementNode.updateTransforms();
                    return null;
                }
            });
        }

        // The angles are reset even when scene is null. The node's rotation is not reset here: it
        // changes again only when update() applies a rotation or setSceneTransform is called.
        mRotationZ = 0;
        mRotationY = 0;
        mRotationX = 0;

        // Clean memory
        AbstractMaterial.cleanup();
        Geometry.cleanup(scene, true);
    }

    /**
     * Requires mScene to be set. The cover is attached at once and a HideSpatial script is queued
     * after any pending scripts. The callback below removes the cover when that script completes.
     */
    protected void fadeOutCover()
    {
        mScreenCover = new ScreenCover();
        mScreenCover.setName("ScreenCover");
        mScreenCover.setLocalTranslation(new Vector3f(-0.5f, 0, 0));
        mScreenCover.setLocalRotation(new Quaternion().fromAngles(0, 0, -HALF_PI));
        ((SimpleTexturedMaterial)mScreenCover.getMaterial()).setColor(new float[] { 1, 1, 1, 1 } );

        mScene.attachChild(mScreenCover);

        ScriptState hideScreenCover = new HideSpatial(mScreenCover);
        queueScript(hideScreenCover);

        // Detach the mScreenCover if hideScreenCover is completed
        hideScreenCover.setCallback(new ScriptState.Callback(){
            @Override
            public void onComplete()
            {
                mScene.detachChild(mScreenCover);
            }});
    }

    public Node getUserMovement()
    {
        return mUserMovementNode;
    }

    /**
     * Handles at most one script transition per call. A state that has ended is replaced by its
     * successor, and that successor is only started or updated on the next call. A state that is
     * neither started nor auto-start waits until something else starts it.
     */
    public void update(float tpf)
    {
        if(mCurrentScriptState != null)
        {
            if(mCurrentScriptState.isLockMovement())
            {
                // A movement-locking script zeroes drag velocity on every call, so the user cannot
                // rotate while it is active.
                velocityY = 0;
                velocityX = 0;
            }
            if(mCurrentScriptState.isEnded())
            {
                if(mCurrentScriptState.isLockMovement())
                {
                    float[] endTransforms = mCurrentScriptState.getEndUserTransform();
                    if(endTransforms != null)
                    {
                        mRotationX = endTransforms[0];
                        mRotationY = endTransforms[1];
                        mRotationZ = endTransforms[2];

                        mTempRotation.fromAngles(mRotationX, mRotationY, mRotationZ);
                        mUserMovementNode.setLocalRotation(mTempRotation);
                        mUserMovementNode.updateTransforms();
                    }
                    // Resets the drag origin so the next touch does not measure its delta from a
                    // position taken before the script.
                    mLastX = mLastY = 0;
                }
                if(mCurrentScriptState.getNextState() != null)
                {
                    mCurrentScriptState = mCurrentScriptState.getNextState();
                }else
                {
                    mCurrentScriptState = null;
                }
            }else if(mCurrentScriptState.isStarted())
            {
                mCurrentScriptState.update(tpf);
            }else if(mCurrentScriptState.isAutoStart())
            {
                mCurrentScriptState.start();
            }
        }

        if(mAllowFreeRotation)
        {
            // Horizontal drag (velocityY) turns about Z and vertical drag (velocityX) about Y,
            // with velocities in degrees converted to radians. When mRotationX is PI or more, the
            // view is treated as the back and the Z direction flips.
            if(velocityY > 0.01f || velocityY < -0.01f || velocityX > 0.01f || velocityX < -0.01f)
            {
                if (mRotationX < PI)
                {   // Front
                    mRotationZ += (float)Math.toRadians(velocityY);
                }
                else
                {
                    mRotationZ -= (float)Math.toRadians(velocityY);
                }

                // The min/max clamp runs before wrapping, so the bounds are compared against the
                // unwrapped angle.
                if (mRotationZMin != -1 && mRotationZ < mRotationZMin)
                {
                    mRotationZ = mRotationZMin;
                }else if (mRotationZMax != -1 && mRotationZ > mRotationZMax)
                {
                    mRotationZ = mRotationZMax;
                }

                // Allow for full Z rotation
                if (mRotationZ < -HALF_PI)
                {
                    mRotationZ += TWO_PI;
                }
                else if (mRotationZ > 3 * HALF_PI)
                {
                    mRotationZ -= TWO_PI;
                }

                mRotationY += (float)Math.toRadians(velocityX);

                // Limit rotation around y axis
                if (mRotationX < PI)
                {   // Front
                    mRotationY = Math.max(mRotationY, 0);
                    mRotationY = Math.min(mRotationY, PI / 2 - 0.01f);
                }
                else
                {
                    mRotationY = Math.max(mRotationY, PI);
                    mRotationY = Math.min(mRotationY, 3 * PI / 2 - 0.01f);
                }

                mTempRotation.fromAngles(mRotationX, mRotationY, mRotationZ);
                mUserMovementNode.setLocalRotation(mTempRotation);
                mUserMovementNode.updateTransforms();
                // Decays 10% per update. From the maximum of 10, speed drops below the 0.01
                // threshold after 66 updates, since 10 x 0.9^66 is about 0.0095.
                velocityX *= 0.9f;
                velocityY *= 0.9f;
            }
        }

        // Update zoom
        if( Math.abs(mTargetZoom - mCurrentZoom) > 0.1f)
        {
            // Moves 5% of the remaining distance per update, e.g. from 35 toward 20 gives 34.25.
            // Easing stops once the gap is within 0.1, so the exact target is never set.
            mCurrentZoom = mCurrentZoom * 0.95f + mTargetZoom * 0.05f;
            mRenderer.setViewFrustum(mCurrentZoom);
        }
    }

    public void setShouldRenderContinuously(boolean renderContinuously)
    {
        mShouldRenderContinuously = renderContinuously;
        verifyRendering();
    }

    /**
     * Both flags must be true for continuous mode; any other combination renders only on request.
     */
    private void verifyRendering()
    {
        if (!mShouldRenderContinuously || !mVisible)
        {
            setRenderMode(RENDERMODE_WHEN_DIRTY);
        }
        if (mShouldRenderContinuously && mVisible)
        {
            setRenderMode(RENDERMODE_CONTINUOUSLY);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Detaches directly on the calling thread rather than through the renderer queue.
        if (mScreenCover != null)
        {
            mScene.detachChild(mScreenCover);
        }
    }

    protected abstract void readResources();

    public ScriptState getCurrentScriptState()
    {
        return mCurrentScriptState;
    }

    public void setVisible(boolean visible)
    {
        mVisible = visible;
        verifyRendering();
    }

    public void enqueue(Callable c)
    {
        mRenderer.enqueue(c);
    }

    public void setCallbackForScript(ScriptState.Callback callback)
    {
        this.mCallbackForScript = callback;
    }

    public void setAllowFreeRotation(boolean free)
    {
        mAllowFreeRotation = free;
    }

    /**
     * Always returns true, so the view consumes every touch event. While a movement-locking script
     * runs, events are ignored and the last position is not updated.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if(mAllowFreeRotation)
        {
            if (mCurrentScriptState != null && mCurrentScriptState.isLockMovement())
            {
                // ignore
            }
            else
            {
                mInDefaultPosition = false;
                switch(event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        {
                            break;
                        }
                    case MotionEvent.ACTION_UP:
                        {
                            break;
                        }
                    case MotionEvent.ACTION_MOVE:
                        {
                            // A 20-pixel horizontal move gives velocityY = 5, and the result is
                            // clamped to ±velocityMaxSpeed. DOWN also records the position, so the
                            // first MOVE is measured from the touch-down point.
                            velocityY = (event.getX() - mLastX) * 0.25f;
                            velocityY = Math.min(velocityY, velocityMaxSpeed);
                            velocityY = Math.max(velocityY, -velocityMaxSpeed);

                            velocityX = (event.getY() - mLastY) * 0.25f;
                            velocityX = Math.min(velocityX, velocityMaxSpeed);
                            velocityX = Math.max(velocityX, -velocityMaxSpeed);
                            break;
                        }
                }
                mLastX = event.getX();
                mLastY = event.getY();
            }
        }
        else
        {
            velocityX = 0;
            velocityY = 0;
        }

        return true;
    }

    /**
     * angles needs at least three entries (X, Y, Z). The node rotation is set immediately rather
     * than through the renderer queue.
     */
    public void setSceneTransform(float[] angles)
    {
        mRotationX = angles[0];
        mRotationY = angles[1];
        mRotationZ = angles[2];

        mUserMovementNode.setLocalRotation(new Quaternion().fromAngles(angles[0], angles[1], angles[2]));
        mUserMovementNode.updateTransforms();
        setInDefaultPosition(false);
    }

    /**
     * Walks to the tail of the chain and appends the script there, so queued scripts run in call
     * order. A null script is logged but not rejected.
     */
    protected void queueScript(ScriptState script)
    {
        if(script == null)
        {
            Log.w(TAG, "Tried to queue 'null'. Correct?");
        }
        if(mCurrentScriptState == null)
        {
            mCurrentScriptState = script;
        }else
        {
            ScriptState current = mCurrentScriptState;
            while (current.getNextState() != null)
            {
                current = current.getNextState();
            }
            current.setNextState(script);

        }
        Log.d(TAG, "Queued script " + script);
    }

    /**
     * Replaces the whole chain, so states queued behind the current one are dropped unless the new
     * script links to them itself. A visible cover is removed on the GL thread.
     */
    protected void setScript(ScriptState script)
    {
        if(mCurrentScriptState != null)
        {
            Log.w(TAG, "Current script is not null!");
            // Detach screen cover if a script is started when screen cover is visible.
            if(mScreenCover != null && mScreenCover.getParent() != null)
            {
                    enqueue(new Callable() {
                        @Override
                        public Object call() throws Exception {
                            mScene.detachChild(mScreenCover);
                            return null;
                        }});
            }
        }
        mCurrentScriptState = script;
    }

    public boolean isInDefaultPosition()
    {
        return mInDefaultPosition;
    }

    public void setInDefaultPosition(boolean defaultPosition)
    {
        mInDefaultPosition = defaultPosition;
    }

    public float getRotationX()
    {
        return mRotationX;
    }

    public float getRotationY()
    {
        return mRotationY;
    }

    public float getRotationZ()
    {
        return mRotationZ;
    }

    public void addListener(IGLViewListener listener)
    {
        mGLViewListeners.add(listener);
    }

    @Override
    public void notifyRendererInitialized()
    {
        Log.d(TAG, "Renderer initialized");

        Iterator itr = mGLViewListeners.iterator();
        while (itr.hasNext())
        {
            ((IGLViewListener)itr.next()).onRendererInitialized();
        }
    }

    /**
     * Changes the current zoom without calling setViewFrustum or touching the target. The renderer
     * only sees a new frustum when update() finds the target more than 0.1 away.
     */
    public void setDefaultZoom(float zoom)
    {
        mDefaultZoom = zoom;
        mCurrentZoom = mDefaultZoom;
    }

    public void setTargetZoom(float zoom)
    {
        mTargetZoom = zoom;
    }

    /**
     * Pass -1 for either value to leave that side unbounded.
     */
    public void setZConstraints(float zMin, float zMax){
        mRotationZMin = zMin;
        mRotationZMax = zMax;
    }

}
