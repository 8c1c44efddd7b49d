package rs.lib.event;

import rs.lib.signal.ValueSignal;

/**
 * A value whose listeners hear each new value that differs from the old one.
 */
public class MutableValue<T> extends ValueSignal<T> {
    public MutableValue(T value) {
        super(value);
    }
}
