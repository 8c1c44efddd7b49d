package rs.lib.collections;

import java.util.ArrayList;
import java.util.List;

/**
 * Collection helpers that take a Condition, a test on one item at a time.
 */
public final class CollectionUtil {
    private CollectionUtil() {
    }

    /**
     * A new list of the items for which the condition holds, in their order.
     */
    public static <T> List<T> filter(List<T> list, Condition<T> condition) {
        ArrayList<T> result = new ArrayList<>();
        for (T item : list) {
            condition.item = item;
            if (condition.condition()) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * The first item for which the condition holds, null when there is none.
     */
    public static <T> T find(List<T> list, Condition<T> condition) {
        for (T item : list) {
            condition.item = item;
            if (condition.condition()) {
                return item;
            }
        }
        return null;
    }

    /**
     * Tests item, which the helper sets before each call.
     */
    public abstract static class Condition<T> {
        public T item;

        public T getItem() {
            return item;
        }

        protected abstract boolean condition();
    }
}
