package rs.lib.collections;

import java.util.List;

/**
 * List helpers that take a Condition or an Action, which get each item in turn.
 */
public final class ListUtil {
    private ListUtil() {
    }

    /**
     * The index of the first item for which the condition holds, -1 when there is none.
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

    /**
     * Runs the action on each item, in order.
     */
    public static <T> void forEach(List<T> list, Action<T> action) {
        for (T item : list) {
            action.item = item;
            action.run();
        }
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

    /**
     * Works on item, which the helper sets before each call.
     */
    public abstract static class Action<T> {
        public T item;

        public T getItem() {
            return item;
        }

        public abstract void run();
    }

    public abstract static class IndexedAction<T> {
        public T item;
        public int index;

        public abstract void run();
    }
}
