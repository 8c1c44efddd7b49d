package rs.lib.util;

/**
 * Number helpers.
 */
public final class MathUtil {
    private MathUtil() {
    }

    /**
     * The value mapped linearly from [inMin, inMax] to [outMin, outMax], kept within the latter:
     * interpolate(5, 0, 10, 1, 3) is 2.
     */
    public static float interpolate(float value, float inMin, float inMax, float outMin, float outMax) {
        float phase = Math.max(0, Math.min(1, (value - inMin) / (inMax - inMin)));
        return outMin + phase * (outMax - outMin);
    }

    /**
     * The value divided by the factor: scaleDown(6, 3) is 2.
     */
    public static float scaleDown(float value, float factor) {
        return value / factor;
    }
}
