package rs.lib.mp.task;

/**
 * Runs another task, its target, as its own work: it finishes as the target does, with its
 * error, and cancelling it cancels the target.
 */
public class TaskWrapper extends Task {
    private final Task target;

    public TaskWrapper(Task target) {
        this.target = target;
    }

    public Task getTarget() {
        return target;
    }

    @Override
    protected void doStart() {
        target.onFinishSignal.add(e -> {
            if (target.isCancelled()) {
                cancel();
            } else if (target.getError() != null) {
                errorFinish(target.getError());
            } else {
                done();
            }
        });
        target.start();
    }

    @Override
    protected void doCancel() {
        target.cancel();
    }
}
