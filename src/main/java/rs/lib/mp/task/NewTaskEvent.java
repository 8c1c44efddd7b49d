package rs.lib.mp.task;

/**
 * Tells that a task was launched.
 */
public class NewTaskEvent extends TaskEvent {
    public NewTaskEvent(Task task) {
        super(LAUNCH, task);
    }
}
