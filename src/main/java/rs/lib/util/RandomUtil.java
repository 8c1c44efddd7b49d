/*
 * Random helpers that draw from Math.random() unless given a seed, with a NaN seed meaning "draw
 * fresh". The numeric helpers all go through randomBetween, which scales a unit value into [min,
 * max). The integer variants widen the range by one and floor the result so that max can be
 * returned.
 */
package rs.lib.util;

import java.util.List;

import rs.lib.IntRange;
import rs.lib.Log;
import rs.lib.Range;

/**
 * Random value helpers built on Math.random()
 */
public class RandomUtil {

    /**
     * Builds a seed from the time of day: milliseconds into the UTC day, converted to minutes,
     * divided into dtMinute-long intervals, floored, then divided by 1440. Example: 1 h with
     * dtMinute 15 gives 60/15 = 4, so the seed is 4/1440 ≈ 0.0028. A negative time makes the
     * remainder negative and triggers the warning.
     */
    public static float minuteIntervalSeed (long time, float dtMinute) {
        float seed = (float)(Math.floor(time % 86400000L / 60000.0f / dtMinute) / 1440.0);
        if(seed < 0 || seed >1) {
            Log.warning("getMinuteIntervalSeed(), unexpected seed value, seed = " + seed);
        }
        return seed;
    }

    public static float randomInRange (Range range) {
        return seededInRange(range, Float.NaN);
    }

    public static float seededInRange (Range range, float seed) {
        return randomBetween(
                range.getMin(),
                range.getMax(),
                Float.isNaN(seed) ? (float) Math.random() : seed);
    }

    public static float randomBetween (float min, float max) {
        return randomBetween(min, max, Float.NaN);
    }

    public static float randomBetween (float min, float max, float seed) {
        return min + (max - min) * (Float.isNaN(seed) ? (float) Math.random() : seed);
    }

    public static int randomIntInRange (IntRange range) {
        return randomLongInclusive((long) range.min, (long) range.max);
    }

    public static int randomIntInclusive (int min, int max) {
        return seededIntInclusive(min, max, Float.NaN);
    }

    /**
     * The seed must lie in [0, 1) for the result to stay at or below max. Example: min 1, max 6,
     * seed 0.5 gives floor(1 + 6 × 0.5) = 4.
     */
    public static int seededIntInclusive (int min, int max, float seed) {
        return (int) Math.floor(randomBetween(min, max + 1, seed));
    }

    public static long randomLongInRange (Range range) {
        return randomLongInclusive((long)range.getMin(), (long)range.getMax());
    }

    public static int randomLongInclusive (long min, long max) {
        return seededLongInclusive(min, max, Float.NaN);
    }

    public static float randomFloat (float min, float max) {
        return randomBetween(min, max, Float.NaN);
    }

    public static int seededLongInclusive (long min, long max, float seed) {
        return (int) Math.floor(randomBetween(min, max + 1, seed));
    }

    public static Object randomElement (Object [] a) {
        return a[randomIndex(a)];
    }

    public static String randomString (String [] a) {
        return a[randomIndex(a)];
    }

    /**
     * Returns an index in [0, a.length); an empty array yields 0, which is out of bounds for the
     * callers that index with it.
     */
    public static int randomIndex (Object [] a) {
        return (int) Math.floor(Math.random() * a.length);
    }

    public static int randomIntElement (int [] a) {
        return a[randomIntIndex(a)];
    }

    public static int randomIntIndex (int [] a) {
        return (int) Math.floor(Math.random() * a.length);
    }

    public static String randomStringElement (String [] a) {
        return a[randomStringIndex(a)];
    }

    public static int randomStringIndex (String [] a) {
        return (int) Math.floor(Math.random() * a.length);
    }

    public static int weightedIndex (float [] a) {
        return weightedIndexWithTotal(a, Float.NaN);
    }

    /**
     * Subtracts weights from a point drawn in [0, sum) and returns the first index that brings it
     * to zero or below. Example: weights [1, 3] with r 2.5 give 1.5 and then -1.5, so the result
     * is index 1. The last index is the fallback, and an empty array returns -1.
     */
    public static int weightedIndexWithTotal (float [] a, float sum) {
        if (Float.isNaN(sum)) {
            sum = 0.0f;
            for (float t : a) {
                sum += t;
            }
        }
        float r = (float) (Math.random() * sum);
        for (int i = 0, n = a.length; i < n; i++) {
            r -= a[i];
            if (r <= 0) {
                return i;
            }
        }

        return a.length - 1;
    }

    public static Object weightedChoice (List<WeightedOption> a) {
    	return weightedChoiceWithTotal(a, Float.NaN);
    }

    /**
     * Walks the option weights the same way, but runs the chosen option's action and returns its
     * result. s records each step, so the exception raised when no option is chosen, such as for
     * an empty list, carries the walk.
     */
    public static Object weightedChoiceWithTotal (List<WeightedOption> a, float sum) {
    	String s = "";
    	if (Float.isNaN(sum)) {
    		sum = 0.0f;
    		for (WeightedOption t : a) {
    			sum += t.weight;
    		}
    	}
    	
    	float r = (float) (Math.random() * sum);
    	for (int i = 0, n = a.size(); i < n; i++) {
    		WeightedOption item = a.get(i);
    		r -= item.weight;
    		s += i + ", probabilityCode=" + item + ", r=" + r + "\n";
    		if (r <= 0) {
    			return item.action.run();
    		}
    	}
    	
    	throw new IllegalThreadStateException("sum=" + sum + ", r=" + r + ", a.size()=" + a.size() + ", log...\n" + s);
    }
    

}
