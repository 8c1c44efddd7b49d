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
        return ListUtil.findFirst(list, condition);
    }

    /**
     * ListUtil's Condition, under the name the callers of these helpers use.
     */
    public abstract static class Condition<T> extends ListUtil.Condition<T> {
    }
}
