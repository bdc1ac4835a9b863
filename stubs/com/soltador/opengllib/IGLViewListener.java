// Stand-in for the 3D engine library (a renderer, not rebuilt): only what the app's GL view calls.
package com.soltador.opengllib;

public interface IGLViewListener {
    void onRendererInitialized();
}
