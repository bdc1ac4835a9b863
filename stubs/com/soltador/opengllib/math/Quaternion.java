// Stand-in for the 3D engine library (a renderer, not rebuilt): only what the app's GL view calls.
package com.soltador.opengllib.math;

import java.io.Serializable;

public class Quaternion implements Serializable {
    private static final long serialVersionUID = 1L;

    public float x;
    public float y;
    public float z;
    public float w = 1;

    /** Sets this rotation from angles (radians) about x, y and z, applied in z, y, x order. */
    public Quaternion fromAngles(float xAngle, float yAngle, float zAngle) {
        double cx = Math.cos(xAngle / 2), sx = Math.sin(xAngle / 2);
        double cy = Math.cos(yAngle / 2), sy = Math.sin(yAngle / 2);
        double cz = Math.cos(zAngle / 2), sz = Math.sin(zAngle / 2);
        w = (float) (cx * cy * cz + sx * sy * sz);
        x = (float) (sx * cy * cz - cx * sy * sz);
        y = (float) (cx * sy * cz + sx * cy * sz);
        z = (float) (cx * cy * sz - sx * sy * cz);
        return this;
    }
}
