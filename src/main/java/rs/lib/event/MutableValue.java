package rs.lib.event;

import rs.lib.core.event.EventListener;
import rs.lib.core.event.Signal;

/**
 * A value whose listeners hear each new value that differs from the old one.
 */
public class MutableValue<T> {
    private final Signal<T> onChange = new Signal<>();
    private T value;

    public MutableValue(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        if (value == this.value || value != null && value.equals(this.value)) {
            return;
        }
        this.value = value;
        onChange.dispatch(value);
    }

    public void add(EventListener<? super T> listener) {
        onChange.add(listener);
    }

    public void remove(EventListener<? super T> listener) {
        onChange.remove(listener);
    }
}
