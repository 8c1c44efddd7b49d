package rs.lib.mp.task;

import rs.lib.core.event.Event;
import rs.lib.core.event.Signal;
import rs.lib.core.task.ContentErrorEvent;

/**
 * A composite task that can act as a watcher. A watcher is never started: it watches tasks that
 * are started elsewhere, and each error of one of them is kept (getError()) and dispatched on
 * onErrorSignal as a ContentErrorEvent before the task finishes with it.
 */
public class TaskGroup extends CompositeTask {
    public final Signal<Event> onErrorSignal = new Signal<>();
    private boolean watcher;

    public boolean getWatcher() {
        return watcher;
    }

    public void setWatcher(boolean watcher) {
        this.watcher = watcher;
    }

    @Override
    public void add(Task child, boolean isCritical, String mode) {
        if (watcher) {
            child.watchers.add(this);
        }
        super.add(child, isCritical, mode);
    }

    @Override
    public void removeChild(Task child) {
        child.watchers.remove(this);
        super.removeChild(child);
    }

    void childError(ContentErrorEvent event) {
        setError(event.error);
        onErrorSignal.dispatch(event);
    }
}
