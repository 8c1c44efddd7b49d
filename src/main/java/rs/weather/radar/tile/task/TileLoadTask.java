/*
 * Base for a task that produces a value of type T, with execute supplied by subclasses. value,
 * loading and done are plain fields set through setters. changed is a public Signal that this
 * class never dispatches itself.
 */
package rs.weather.radar.tile.task;

import rs.lib.core.event.Signal;

public abstract class TileLoadTask<T> {

    private T value;
    private boolean loading;
    private boolean done;

    public Signal<Boolean> changed = new Signal<>();

    public final void setValue(T value) {
        this.value = value;
    }

    public final T getValue() {
        return value;
    }

    public final void setLoading(boolean value) {
        loading = value;
    }

    public final void setDone(boolean value) {
        done = value;
    }

    public final boolean isDone() {
        return done;
    }

    public abstract void execute();
}
