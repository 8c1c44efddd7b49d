package rs.lib.core.task;

import rs.lib.WeatherError;
import rs.lib.core.event.Event;
import rs.lib.mp.task.Task;

/**
 * A watched task failed. A listener that consumes the event keeps the task waiting, unfinished,
 * until it calls getRetryable().resume(): retry runs the task again, success finishes it well,
 * and neither finishes it with its error.
 */
public class ContentErrorEvent extends Event {
    public final Task task;
    public final WeatherError error;
    private final Retryable retryable;
    private boolean consumed;

    public ContentErrorEvent(Task task, WeatherError error, Retryable retryable) {
        super("contentError");
        this.task = task;
        this.error = error;
        this.retryable = retryable;
    }

    public void consume() {
        consumed = true;
    }

    public boolean isConsumed() {
        return consumed;
    }

    public Retryable getRetryable() {
        return retryable;
    }

    public interface Retryable {
        void resume(boolean success, boolean retry);
    }
}
