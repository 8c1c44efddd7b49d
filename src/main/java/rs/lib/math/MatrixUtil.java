package rs.lib.math;

/**
 * Operations on a 2D affine transform kept as a row-major 3x3 matrix (as DisplayObject keeps its
 * transforms). Each operation is applied after what the matrix already does.
 */
public final class MatrixUtil {
    private MatrixUtil() {
    }

    public static void setIdentity(float[] m) {
        m[0] = 1; m[1] = 0; m[2] = 0;
        m[3] = 0; m[4] = 1; m[5] = 0;
        m[6] = 0; m[7] = 0; m[8] = 1;
    }

    public static void translate(float[] m, float tx, float ty) {
        m[2] += tx;
        m[5] += ty;
    }

    public static void scale(float[] m, float sx, float sy) {
        m[0] *= sx; m[1] *= sx; m[2] *= sx;
        m[3] *= sy; m[4] *= sy; m[5] *= sy;
    }
}
