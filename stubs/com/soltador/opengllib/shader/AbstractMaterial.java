// Stand-in for the 3D engine library (a renderer, not rebuilt): only what the app's GL view calls.
package com.soltador.opengllib.shader;

public abstract class AbstractMaterial {
    /** Frees the GL programs of all materials (none are made in the stand-in). */
    public static void cleanup() {
    }
}
