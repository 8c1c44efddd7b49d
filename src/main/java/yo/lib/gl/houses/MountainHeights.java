/*
 * A fixed table of six mountain heights, handed out to every caller as the same array.
 */
package yo.lib.gl.houses;

public final class MountainHeights {
    private static final float[] heights;

    static {
        heights = new float[]{1000.0F, 1000.0F, 1000.0F, 1500.0F, 2000.0F, 3000.0F};
    }

    public static final float[] getHeights() {
        return heights;
    }
}
