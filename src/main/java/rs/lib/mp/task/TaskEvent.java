package rs.lib.mp.task;

import rs.lib.core.event.Event;

/**
 * What a task dispatches when it starts, progresses and finishes; task is the task it is about.
 */
public class TaskEvent extends Event {
    public static final String START = "start";
    public static final String PROGRESS = "progress";
    public static final String FINISH = "finish";
    public static final String LAUNCH = "launch";

    public Task task;
    public int progress;
    public int total;

    public TaskEvent(String type) {
        super(type);
    }

    public TaskEvent(String type, Task task) {
        super(type);
        this.task = task;
    }

    public Task getTask() {
        return task;
    }

    public Task getTarget() {
        return task;
    }

    public void setTarget(Task target) {
        task = target;
    }
}
