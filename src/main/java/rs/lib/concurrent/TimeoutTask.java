package rs.lib.concurrent;

import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.core.time.Timer;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskEvent;

/**
 * Waits for a task, but no longer than a timeout. Started, it starts the task; it finishes as the
 * task does, or done when the timeout runs out first, while the task goes on.
 */
public class TimeoutTask extends CompositeTask {
    private final Timer timer;
    private final EventListener<Event> onTimeout = e -> {
        if (isRunning()) {
            done();
        }
    };

    public TimeoutTask(long timeoutMs, Task task) {
        timer = new Timer(timeoutMs, 1);
        timer.getTickSignal().add(onTimeout);
        add(task);
    }

    @Override
    protected void doStart() {
        timer.start();
        super.doStart();
    }

    @Override
    protected void doFinish(TaskEvent e) {
        timer.stop();
        super.doFinish(e);
    }
}
