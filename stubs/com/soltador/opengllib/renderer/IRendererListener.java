// Stand-in for the 3D engine library (a renderer, not rebuilt): only what the app's GL view calls.
package com.soltador.opengllib.renderer;

public interface IRendererListener {
    void notifyRendererInitialized();

    /** Called once a frame with the seconds since the last one. */
    void update(float tpf);
}
