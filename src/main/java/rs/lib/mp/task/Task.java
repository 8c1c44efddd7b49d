package rs.lib.mp.task;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;
import rs.lib.Log;
import rs.lib.RsSystemContext;
import rs.lib.WeatherError;
import rs.lib.core.event.Event;
import rs.lib.core.event.Signal;
import rs.lib.core.task.ContentErrorEvent;
import rs.lib.deferrer.Controller;
import rs.lib.deferrer.ControllerRegistry;

/**
 * A job that starts, may report progress, and finishes once: with success (done), with an error
 * (errorFinish) or cancelled (cancel).
 * <p>
 * start() runs on the task's thread controller's thread: doInit(), then, when doNeed() says the
 * work is needed, onStartSignal and doStart(); otherwise the task is done at once. The default
 * doStart() runs doRun() on the executor (a background thread when none is set) and comes back to
 * the thread controller afterwards; a doRun() that throws fails the task.
 * <p>
 * On finish the flags are set first, then doFinish(), onFinishCallback and onFinishSignal run, in
 * that order. Finishing twice, or cancelling a task that is not running, does nothing.
 */
public class Task {
    public static final String PARALLEL = "parallel";
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "task");
        thread.setDaemon(true);
        return thread;
    });
    private static int ourUinCounter;

    public final Signal<Event> onStartSignal = new Signal<>();
    public final Signal<Event> onProgressSignal = new Signal<>();
    public final Signal<Event> onFinishSignal = new Signal<>();
    public FinishCallback onFinishCallback;

    private final int uin = ++ourUinCounter;
    private final Throwable constructionStack = new Exception("task constructed");
    final ArrayList<TaskGroup> watchers = new ArrayList<>();
    private Controller threadController;
    private Executor executor;
    private String name;
    private String label;
    private boolean started;
    private boolean running;
    private boolean finished;
    private boolean success;
    private boolean cancelled;
    private WeatherError error;

    public Task() {
        threadController = ControllerRegistry.getCurrentController();
        if (threadController == null) {
            threadController = RsSystemContext.geti().mainThreadController;
        }
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        running = true;
        doInit();
        if (!doNeed()) {
            done();
            return;
        }
        onStartSignal.dispatch(new TaskEvent(TaskEvent.START, this));
        doStart();
    }

    /**
     * Makes a finished task ready to start again; a running one is left as it is.
     */
    protected void reset() {
        if (running) {
            return;
        }
        started = false;
        finished = false;
        success = false;
        cancelled = false;
        error = null;
    }

    public void cancel() {
        if (!running) {
            return;
        }
        doCancel();
        finish(false, true, null);
    }

    public void done() {
        finish(true, false, null);
    }

    /**
     * A group that watches this task hears of the error first; when it consumes the error, the
     * task waits for the group's decision instead of finishing.
     */
    public void errorFinish(WeatherError error) {
        if (!running) {
            return;
        }
        for (TaskGroup watcher : new ArrayList<>(watchers)) {
            ContentErrorEvent event = new ContentErrorEvent(this, error, (success, retry) -> resume(success, retry, error));
            watcher.childError(event);
            if (event.isConsumed()) {
                return;
            }
        }
        finish(false, false, error);
    }

    private void resume(boolean success, boolean retry, WeatherError error) {
        if (!running) {
            return;
        }
        if (retry) {
            doStart();
        } else if (success) {
            done();
        } else {
            finish(false, false, error);
        }
    }

    protected void progress(int progress, int total) {
        TaskEvent event = new TaskEvent(TaskEvent.PROGRESS, this);
        event.progress = progress;
        event.total = total;
        onProgressSignal.dispatch(event);
    }

    private void finish(boolean success, boolean cancelled, WeatherError error) {
        if (!running) {
            return;
        }
        running = false;
        finished = true;
        this.success = success;
        this.cancelled = cancelled;
        this.error = error;
        TaskEvent event = new TaskEvent(TaskEvent.FINISH, this);
        doFinish(event);
        if (onFinishCallback != null) {
            onFinishCallback.onFinish(event);
        }
        onFinishSignal.dispatch(event);
    }

    /**
     * A debug line that starts with the task: "WeatherLoadTask(name): text".
     */
    protected void log(String format, Object... args) {
        Log.debug(toString(), format, args);
    }

    protected void doInit() {
    }

    protected boolean doNeed() {
        return true;
    }

    protected void doStart() {
        Executor target = executor != null ? executor : BACKGROUND;
        target.execute(() -> {
            Exception failure = null;
            try {
                doRun();
            } catch (Exception e) {
                failure = e;
            }
            Exception thrown = failure;
            threadController.post(() -> {
                if (thrown != null) {
                    errorFinish(new WeatherError(thrown.getClass().getName(), thrown.getMessage()));
                } else if (running) {
                    doAfterRun();
                }
                return Unit.INSTANCE;
            });
        });
    }

    /**
     * Runs on the executor's thread.
     */
    protected void doRun() throws Exception {
    }

    /**
     * Runs on the thread controller's thread once doRun() has returned.
     */
    protected void doAfterRun() {
    }

    protected void doCancel() {
    }

    protected void doFinish(TaskEvent e) {
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public WeatherError getError() {
        return error;
    }

    void setError(WeatherError error) {
        this.error = error;
    }

    public Controller getThreadController() {
        return threadController;
    }

    public void setThreadController(Controller threadController) {
        this.threadController = threadController;
    }

    public Executor getExecutor() {
        return executor;
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean hasName() {
        return name != null;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getUin() {
        return uin;
    }

    public Throwable getConstructionStack() {
        return constructionStack;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + (name == null ? uin : name) + ")";
    }

    public interface FinishCallback {
        void onFinish(TaskEvent e);
    }
}
