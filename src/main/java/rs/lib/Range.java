package rs.lib;

/**
 * A float range from min to max, as RandomUtil draws from it.
 */
public class Range {
    private final float min;
    private final float max;

    public Range(float min, float max) {
        this.min = min;
        this.max = max;
    }

    public float getMin() {
        return min;
    }

    public float getMax() {
        return max;
    }
}
