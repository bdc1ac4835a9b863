// Stand-in for the 3D engine library (a renderer, not rebuilt): only what the app's GL view calls.
package com.soltador.opengllib.script;

import com.soltador.opengllib.spatial.Spatial;

/** A step that hides a spatial. */
public class HideSpatial extends ScriptState {

    private final Spatial mSpatial;

    public HideSpatial(Spatial spatial) {
        mSpatial = spatial;
    }
}
