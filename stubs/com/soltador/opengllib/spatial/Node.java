// Stand-in for the 3D engine library (a renderer, not rebuilt): only what the app's GL view calls.
package com.soltador.opengllib.spatial;

import java.util.ArrayList;
import java.util.List;

/** A scene graph node holding child spatials; scenes are stored as serialized Nodes. */
public class Node extends Spatial {
    private static final long serialVersionUID = 1L;

    private final List<Spatial> mChildren = new ArrayList<>();

    public void attachChild(Spatial child) {
        if (child.getParent() != null) {
            child.getParent().detachChild(child);
        }
        child.setParent(this);
        mChildren.add(child);
    }

    public void detachChild(Spatial child) {
        if (mChildren.remove(child)) {
            child.setParent(null);
        }
    }

    public void detachAll() {
        for (Spatial child : mChildren) {
            child.setParent(null);
        }
        mChildren.clear();
    }

    @Override
    public void updateTransforms() {
        for (Spatial child : mChildren) {
            child.updateTransforms();
        }
    }
}
