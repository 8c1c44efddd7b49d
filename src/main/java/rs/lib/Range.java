package rs.lib;

/**
 * A float range from min to max, as RandomUtil draws from it.
 */
public class Range {
    private float min;
    private float max;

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

    public float getCenter() {
        return (min + max) / 2;
    }

    public void set(float min, float max) {
        this.min = min;
        this.max = max;
    }
}
