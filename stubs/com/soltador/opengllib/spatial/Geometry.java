// Stand-in for the 3D engine library (a renderer, not rebuilt): only what the app's GL view calls.
package com.soltador.opengllib.spatial;

import com.soltador.opengllib.shader.AbstractMaterial;

/** A drawable mesh with its material. */
public class Geometry extends Spatial {
    private static final long serialVersionUID = 1L;

    private transient AbstractMaterial mMaterial;

    public AbstractMaterial getMaterial() {
        return mMaterial;
    }

    public void setMaterial(AbstractMaterial material) {
        mMaterial = material;
    }

    /** Frees the GL buffers of the geometries under node (none are made in the stand-in). */
    public static void cleanup(Node node, boolean recursive) {
    }
}
