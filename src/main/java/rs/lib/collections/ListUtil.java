package rs.lib.collections;

import java.util.List;

/**
 * List helpers that take their test or action as a small object: the helper puts each item (and
 * its index) into it, then calls it.
 */
public final class ListUtil {
    private ListUtil() {
    }

    public abstract static class Condition<T> {
        protected T item;

        public T getItem() {
            return item;
        }

        protected abstract boolean condition();
    }

    public abstract static class IndexedAction<T> {
        protected T item;
        protected int index;

        public abstract void run();
    }

    /**
     * The index of the first item that meets the condition, -1 when none does.
     */
    public static <T> int indexOf(List<T> list, Condition<T> condition) {
        for (int i = 0; i < list.size(); i++) {
            condition.item = list.get(i);
            if (condition.condition()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The first item that meets the condition, null when none does.
     */
    public static <T> T findFirst(List<T> list, Condition<T> condition) {
        int index = indexOf(list, condition);
        return index == -1 ? null : list.get(index);
    }

    public static <T> void forEachIndexed(List<T> list, IndexedAction<T> action) {
        for (int i = 0; i < list.size(); i++) {
            action.item = list.get(i);
            action.index = i;
            action.run();
        }
    }
}
