/*
 * Tests small utilities: lenient number parsing, the haversine distance, powers of two, null-safe
 * comparisons, checks that throw only under BuildFlags.strictAsserts, an order-keeping map copy,
 * and seeded, random and weighted draws. The random draws are checked only against their ranges,
 * over 50 rounds.
 */
package rs.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

import rs.lib.IntRange;
import rs.lib.ParameterMap;
import rs.lib.Range;
import rs.lib.core.BuildFlags;

public class UtilTest {
    @Test
    public void parsingAndNumbers() {
        assertTrue(Float.isNaN(GeneralUtil.parseFloatOrNaN("x")));
        assertEquals(2.5f, GeneralUtil.parseFloatOrNaN("2.5"), 0);
        assertEquals(0, GeneralUtil.parseIntOrZero(""));
        assertEquals(12, GeneralUtil.parseIntOrZero("12"));
        // One degree of latitude along a meridian comes to about 111195, so the distance is in
        // metres.
        assertEquals(111195, GeneralUtil.haversineDistance(10, 20, 11, 20), 1);
        assertEquals(64, GeneralUtil.floorPowerOfTwo(100));
        // 0 has no lower power of two and gives 1.
        assertEquals(1, GeneralUtil.floorPowerOfTwo(0));
        assertTrue(GeneralUtil.equalsNullSafe(null, null));
        assertFalse(GeneralUtil.equalsNullSafe("a", null));
        assertTrue(GeneralUtil.containsString(new String[]{"a", "b"}, "b"));
        // A NaN compares as equal.
        assertEquals(0, GeneralUtil.compareFloats(Float.NaN, 1));
    }

    @Test
    public void checksThrowOnlyUnderStrictAsserts() {
        // Without strictAsserts a failed check does nothing; with it, the check throws with the
        // given message.
        GeneralUtil.requireTrue(false, "ignored");
        BuildFlags.strictAsserts = true;
        try {
            GeneralUtil.requireNotNull(null, "missing");
            fail();
        } catch (RuntimeException e) {
            assertEquals("missing", e.getMessage());
        } finally {
            // strictAsserts is static, so it is reset in finally to keep other tests unaffected.
            BuildFlags.strictAsserts = false;
        }
    }

    @Test
    public void copyKeepsTheOrder() {
        ParameterMap map = new ParameterMap();
        map.put("b", 1);
        map.put("a", 2);
        ParameterMap copy = GeneralUtil.copyMap(map);
        // The copy keeps insertion order, b then a, not sorted order.
        assertEquals(List.of("b", "a"), copy.getKeys());
        assertEquals(2, copy.get("a"));
    }

    @Test
    public void seededDrawsStayInTheirRanges() {
        // Seed 0.99 over 2..4 gives 4 and seed 0 gives 2, so both ends can be reached.
        assertEquals(4, RandomUtil.seededIntInclusive(2, 4, 0.99f));
        assertEquals(2, RandomUtil.seededIntInclusive(2, 4, 0f));
        // A seed of 0.5 lands in the middle of 10..20.
        assertEquals(15f, RandomUtil.seededInRange(new Range(10, 20), 0.5f), 0);
        assertEquals(0.0625f, RandomUtil.minuteIntervalSeed(90 * 60000L, 1), 1e-6f);
        for (int i = 0; i < 50; i++) {
            int n = RandomUtil.randomIntInRange(new IntRange(3, 5));
            assertTrue(n >= 3 && n <= 5);
            float f = RandomUtil.randomInRange(new Range(1, 2));
            // The float draw excludes its upper end; the int draw includes it.
            assertTrue(f >= 1 && f < 2);
        }
    }

    @Test
    public void weightedChoiceRunsTheChosenAction() {
        // A weight of 0 is never chosen, so index 1 is the only result.
        assertEquals(1, RandomUtil.weightedIndex(new float[]{0, 3}));
        Object chosen = RandomUtil.weightedChoice(List.of(
                new WeightedOption(0, () -> "never"),
                new WeightedOption(2, () -> "always")));
        assertEquals("always", chosen);
        try {
            RandomUtil.weightedChoice(List.of());
            fail();
        } catch (IllegalThreadStateException expected) {
        }
    }
}
