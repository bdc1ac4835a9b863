// Stand-in for the 3D engine library (a renderer, not rebuilt): only what the app's GL view calls.
package com.soltador.opengllib.shader;

public class SimpleTexturedMaterial extends AbstractMaterial {

    private float[] mColor = {1, 1, 1, 1};

    public void setColor(float[] rgba) {
        mColor = rgba;
    }
}
