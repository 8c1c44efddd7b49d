package rs.lib.action;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import rs.lib.deferrer.Controller;
import rs.lib.deferrer.ControllerRegistry;

/**
 * Runs an action once, later, however often it is invalidated meanwhile: the first invalidate
 * queues it on the controller's Deferrer, and the pending flag clears just before it runs, so an
 * invalidate from inside the action queues one more run. Use it on the controller's thread.
 */
public final class DeferredAction {
    private final Runnable runnable;
    private final String name;
    private final Controller controller;
    private final Function0<Unit> run = this::runNow;
    private boolean pending;
    private boolean disposed;

    /**
     * Uses the calling thread's controller.
     */
    public DeferredAction(Runnable runnable, String name) {
        this(runnable, name, ControllerRegistry.getCurrentController());
    }

    public DeferredAction(Runnable runnable, String name, Controller controller) {
        this.runnable = runnable;
        this.name = name;
        this.controller = controller;
    }

    /**
     * Does nothing while a run is pending, or after dispose.
     */
    public void invalidate() {
        if (pending || disposed) {
            return;
        }
        pending = true;
        controller.getDeferrer().enqueue(run, name);
    }

    public void request() {
        invalidate();
    }

    /**
     * Cancels a pending run; later invalidations do nothing.
     */
    public void dispose() {
        if (pending) {
            controller.getDeferrer().cancel(run);
            pending = false;
        }
        disposed = true;
    }

    private Unit runNow() {
        pending = false;
        runnable.run();
        return Unit.INSTANCE;
    }
}
