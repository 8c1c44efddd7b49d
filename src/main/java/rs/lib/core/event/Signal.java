package rs.lib.core.event;

import java.util.ArrayList;

/**
 * Each dispatch reaches the listeners added before it, in the order they were added; a listener
 * may remove itself, or others, while the dispatch runs. A once-listener is removed before it
 * gets its first dispatch. Adding a listener that is already there does nothing.
 */
public class Signal<T> {
    private final ArrayList<EventListener<? super T>> listeners = new ArrayList<>();
    private final ArrayList<EventListener<? super T>> onceListeners = new ArrayList<>();

    public void add(EventListener<? super T> listener) {
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
    }

    public void addOnce(EventListener<? super T> listener) {
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        onceListeners.add(listener);
    }

    /**
     * A listener that is not there is ignored.
     */
    public void remove(EventListener<? super T> listener) {
        listeners.remove(listener);
        onceListeners.remove(listener);
    }

    public void removeAll() {
        listeners.clear();
        onceListeners.clear();
    }

    /**
     * Drops the listeners; later dispatches reach nobody.
     */
    public void dispose() {
        removeAll();
    }

    public void dispatch() {
        dispatch(null);
    }

    public void dispatch(T value) {
        for (EventListener<? super T> listener : new ArrayList<>(listeners)) {
            if (!listeners.contains(listener)) {
                continue;
            }
            if (onceListeners.remove(listener)) {
                listeners.remove(listener);
            }
            listener.onEvent(value);
        }
    }
}
