/*
 * A callback that a Signal calls once per dispatch, with the value.
 */
package rs.lib.core.event;

public interface EventListener<T> {
    void onEvent(T value);
}
