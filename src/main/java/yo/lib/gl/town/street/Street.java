package yo.lib.gl.town.street;

import rs.lib.util.RandomUtil;

/**
 * A street that people walk along: x from x1 to x2, at depths from z1 (the near side) to z2.
 */
public class Street extends Road {
    public final float x1;
    public final float x2;
    public final float z1;
    public final float z2;

    public Street(float x1, float x2, float z1, float z2) {
        this.x1 = x1;
        this.x2 = x2;
        this.z1 = z1;
        this.z2 = z2;
    }

    public float randomiseZ() {
        return RandomUtil.randomBetween(z1, z2);
    }
}
