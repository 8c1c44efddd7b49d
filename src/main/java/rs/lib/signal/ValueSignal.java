package rs.lib.signal;

import java.util.Objects;

import rs.lib.core.event.Signal;

/**
 * A signal that holds a value: setValue stores a new value and dispatches it; setting the value
 * it already holds dispatches nothing.
 */
public class ValueSignal<T> extends Signal<T> {
    private T value;

    public ValueSignal(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        if (Objects.equals(this.value, value)) {
            return;
        }
        this.value = value;
        dispatch(value);
    }
}
