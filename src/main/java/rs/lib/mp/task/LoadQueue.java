package rs.lib.mp.task;

import java.util.ArrayList;

import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;

/**
 * A composite task that runs its children at most limit at a time, in the order they were added.
 * A child added while it runs waits for a free place. It finishes when every child has finished;
 * a failed child does not fail it. Cancelling it drops the waiting children and cancels the
 * running ones.
 */
public class LoadQueue extends Task {
    private final int limit;
    private final ArrayList<Task> waiting = new ArrayList<>();
    private final ArrayList<Task> running = new ArrayList<>();
    private boolean cancelling;

    private final EventListener<Event> onChildFinish = e -> childFinished(((TaskEvent) e).task);

    public LoadQueue(int limit) {
        this.limit = limit;
    }

    public void add(Task child) {
        waiting.add(child);
        child.onFinishSignal.add(onChildFinish);
        startNext();
    }

    @Override
    protected void doStart() {
        startNext();
    }

    @Override
    protected void doCancel() {
        cancelling = true;
        waiting.clear();
        for (Task child : new ArrayList<>(running)) {
            child.cancel();
        }
        cancelling = false;
    }

    private void childFinished(Task child) {
        running.remove(child);
        if (!cancelling) {
            startNext();
        }
    }

    // A child may finish inside its start(), which comes back here first.
    private void startNext() {
        while (isRunning() && running.size() < limit && !waiting.isEmpty()) {
            Task child = waiting.remove(0);
            running.add(child);
            child.start();
        }
        if (isRunning() && running.isEmpty() && waiting.isEmpty()) {
            done();
        }
    }
}
