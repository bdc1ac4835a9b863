package com.soltador.calculation.calibration;

/**
 * Maps a raw accelerometer reading into the shaft frame: Z along the shaft, and X, Y across it
 * such that gravity reads (-1, 0) at nine, (0, 1) at twelve and (1, 0) at three o'clock, which
 * makes the roll -atan2(X, Y) +pi/2, 0 and -pi/2 there.
 * <p/>
 * The accelerometer block holds two 3x3 matrices, row-major, each row a raw reading the unit gave
 * with gravity along a known direction of the shaft frame: the first at +Z (gravity along the
 * shaft), nine and twelve o'clock, the second at +Z, nine and six o'clock. With the readings as
 * the columns of R and those directions as the columns of G, a raw reading r maps to G R^-1 r;
 * the two matrices' mappings are averaged.
 */
public class AccelerometerCalibrator {
    /** Directions (as columns) of the first matrix's readings: +Z, nine (-X), twelve (+Y) */
    private static final double[][] DIRECTIONS_TWELVE = {{0, -1, 0}, {0, 0, 1}, {1, 0, 0}};
    /** Directions (as columns) of the second matrix's readings: +Z, nine (-X), six (-Y) */
    private static final double[][] DIRECTIONS_SIX = {{0, -1, 0}, {0, 0, -1}, {1, 0, 0}};

    public static class CalibratedData {
        private float mX;
        private float mY;
        private float mZ;

        public float getX() {
            return mX;
        }

        public float getY() {
            return mY;
        }

        public float getZ() {
            return mZ;
        }

        public void set(float x, float y, float z) {
            mX = x;
            mY = y;
            mZ = z;
        }
    }

    private final double[][] mMatrix;

    /**
     * Without calibration data the reading is taken as it is.
     */
    public AccelerometerCalibrator() {
        // The identity matrix, so calibratedValue returns x, y, z unchanged.
        mMatrix = new double[][] {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
    }

    /**
     * @param data the 18 floats of the calibration data's accelerometer block
     */
    public AccelerometerCalibrator(float[] data) {
        double[][] first = mapping(DIRECTIONS_TWELVE, data, 0);
        double[][] second = mapping(DIRECTIONS_SIX, data, 9);
        mMatrix = new double[3][3];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // Both mappings share the +Z and nine o'clock readings and differ only in twelve
                // versus six.
                mMatrix[row][col] = (first[row][col] + second[row][col]) / 2;
            }
        }
    }

    /**
     * @param out filled in place and returned; a new one is made when null
     */
    public CalibratedData calibratedValue(double x, double y, double z, CalibratedData out) {
        if (null == out) {
            out = new CalibratedData();
        }
        double[] raw = {x, y, z};
        double[] value = new double[3];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                value[row] += mMatrix[row][col] * raw[col];
            }
        }
        // The product is computed in double and narrowed to float only here.
        out.set((float) value[0], (float) value[1], (float) value[2]);
        return out;
    }

    /**
     * G R^-1 for the matrix at data[offset], whose rows are the readings, i.e. the columns of R.
     */
    private static double[][] mapping(double[][] directions, float[] data, int offset) {
        // r[i][j] = R[i][j] = reading j, axis i
        double[][] r = new double[3][3];
        for (int reading = 0; reading < 3; reading++) {
            for (int axis = 0; axis < 3; axis++) {
                // data holds one reading per row; transposing puts each reading in a column of R.
                r[axis][reading] = data[offset + 3 * reading + axis];
            }
        }
        // Inverse through the adjugate: inverse[i][j] = cofactor(j, i) / det
        double[][] inverse = new double[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                // The cyclic indices give each cofactor with its sign, so no (-1)^(i+j) term is
                // needed; e.g. i = j = 0 uses rows 1, 2 and columns 1, 2.
                int r1 = (j + 1) % 3, r2 = (j + 2) % 3, c1 = (i + 1) % 3, c2 = (i + 2) % 3;
                inverse[i][j] = r[r1][c1] * r[r2][c2] - r[r1][c2] * r[r2][c1];
            }
        }
        // Expansion along row 0 reusing the cofactors; readings that are not independent give det
        // 0 and infinite or NaN entries.
        double det = r[0][0] * inverse[0][0] + r[0][1] * inverse[1][0] + r[0][2] * inverse[2][0];
        double[][] mapping = new double[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                for (int k = 0; k < 3; k++) {
                    // inverse holds only the adjugate, so dividing by det here completes R^-1
                    // inside the product.
                    mapping[i][j] += directions[i][k] * inverse[k][j] / det;
                }
            }
        }
        return mapping;
    }
}
