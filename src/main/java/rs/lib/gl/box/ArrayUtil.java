package rs.lib.gl.box;

import java.util.Arrays;

final class ArrayUtil {
    private ArrayUtil() {
    }

    /**
     * A new array holding the same items.
     */
    static <T> T[] copy(T[] items) {
        return Arrays.copyOf(items, items.length);
    }
}
