// Stand-in for the 3D engine library (a renderer, not rebuilt): only what the app's GL view calls.
package com.soltador.opengllib.spatial;

import com.soltador.opengllib.math.Quaternion;
import com.soltador.opengllib.math.Vector3f;

import java.io.Serializable;

/** A named element of the scene graph with a local translation and rotation. */
public abstract class Spatial implements Serializable {
    private static final long serialVersionUID = 1L;

    private String mName;
    private Node mParent;
    private Vector3f mLocalTranslation = new Vector3f();
    private Quaternion mLocalRotation = new Quaternion();

    public void setName(String name) {
        mName = name;
    }

    public Node getParent() {
        return mParent;
    }

    void setParent(Node parent) {
        mParent = parent;
    }

    public void setLocalTranslation(Vector3f translation) {
        mLocalTranslation = translation;
    }

    public void setLocalRotation(Quaternion rotation) {
        mLocalRotation = rotation;
    }

    /** Recomputes world transforms (nothing is drawn by the stand-in). */
    public void updateTransforms() {
    }
}
