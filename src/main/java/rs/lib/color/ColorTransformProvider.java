package rs.lib.color;

import rs.lib.mp.color.ColorTransforms;

/**
 * Makes colour transforms for the thread it is got on.
 */
public class ColorTransformProvider {
    public static final ThreadLocal<ColorTransformProvider> shared = ThreadLocal.withInitial(ColorTransformProvider::new);

    /**
     * A new identity transform.
     */
    public float[] createColorTransform() {
        return ColorTransforms.create();
    }
}
