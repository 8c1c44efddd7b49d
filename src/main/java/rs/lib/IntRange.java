package rs.lib;

/**
 * An int range from min to max, both inclusive for RandomUtil.randomIntInRange.
 */
public class IntRange {
    public int min;
    public int max;

    public IntRange(int min, int max) {
        this.min = min;
        this.max = max;
    }
}
