// Stand-in for the 3D engine library (a renderer, not rebuilt): only what the app's GL view calls.
package com.soltador.opengllib.spatial;

import com.soltador.opengllib.shader.SimpleTexturedMaterial;

/** A full-screen quad that covers the scene while it loads. */
public class ScreenCover extends Geometry {
    private static final long serialVersionUID = 1L;

    public ScreenCover() {
        setMaterial(new SimpleTexturedMaterial());
    }
}
