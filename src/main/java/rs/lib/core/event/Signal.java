package rs.lib.core.event;

import java.util.ArrayList;

/**
 * Each dispatch reaches the listeners added before it, in the order they were added.
 */
public class Signal<T> {
    private final ArrayList<EventListener<T>> listeners = new ArrayList<>();

    public void add(EventListener<T> listener) {
        listeners.add(listener);
    }

    public void remove(EventListener<T> listener) {
        listeners.remove(listener);
    }

    public void dispatch(T value) {
        for (EventListener<T> listener : new ArrayList<>(listeners)) {
            listener.onEvent(value);
        }
    }
}
