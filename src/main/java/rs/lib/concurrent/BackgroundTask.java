package rs.lib.concurrent;

import rs.lib.mp.task.Task;

/**
 * A task whose work, doRun(), runs on a background thread and may leave a result. When doRun()
 * returns, the task is done on its thread controller's thread.
 */
public abstract class BackgroundTask<T> extends Task {
    private volatile T result;

    @Override
    protected abstract void doRun() throws Exception;

    @Override
    protected void doAfterRun() {
        done();
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }
}
