package rs.lib.mp.task;

import java.util.ArrayList;
import java.util.List;

import rs.lib.WeatherError;
import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;

/**
 * A task made of child tasks. Started, it starts its children that are not running yet: the
 * parallel ones at once, the successive ones one after another. It finishes when every child has
 * finished, with the first error of a critical child if one failed; a child added while it runs
 * is started and waited for. Cancelling it cancels the children that still run.
 */
public class CompositeTask extends Task {
    public static final String SUCCESSIVE = "successive";

    private final ArrayList<Task> children = new ArrayList<>();
    private final ArrayList<Task> critical = new ArrayList<>();
    private final ArrayList<Task> successive = new ArrayList<>();
    private WeatherError childError;
    private boolean cancelling;

    private final EventListener<Event> onChildFinish = e -> childFinished(((TaskEvent) e).task);

    public void add(Task child) {
        add(child, true, null);
    }

    /**
     * A failed critical child fails this task. The mode is PARALLEL (the default, for a null
     * mode) or SUCCESSIVE.
     */
    public void add(Task child, boolean isCritical, String mode) {
        children.add(child);
        if (isCritical) {
            critical.add(child);
        }
        child.onFinishSignal.add(onChildFinish);
        if (SUCCESSIVE.equals(mode)) {
            successive.add(child);
        }
        if (isRunning() && !child.isStarted()) {
            if (!SUCCESSIVE.equals(mode) || !hasRunningSuccessive()) {
                child.start();
            }
        }
        checkComplete();
    }

    public void removeChild(Task child) {
        children.remove(child);
        critical.remove(child);
        successive.remove(child);
        child.onFinishSignal.remove(onChildFinish);
        checkComplete();
    }

    public List<Task> getChildren() {
        return children;
    }

    @Override
    protected void doStart() {
        for (Task child : new ArrayList<>(children)) {
            if (!successive.contains(child) && !child.isStarted()) {
                child.start();
            }
        }
        startNextSuccessive();
        checkComplete();
    }

    @Override
    protected void doCancel() {
        cancelling = true;
        for (Task child : new ArrayList<>(children)) {
            child.cancel();
        }
        cancelling = false;
    }

    private void childFinished(Task child) {
        if (!isRunning() || cancelling) {
            return;
        }
        if (critical.contains(child) && child.getError() != null && childError == null) {
            childError = child.getError();
        }
        startNextSuccessive();
        checkComplete();
    }

    private boolean hasRunningSuccessive() {
        for (Task child : successive) {
            if (child.isRunning()) {
                return true;
            }
        }
        return false;
    }

    private void startNextSuccessive() {
        if (!isRunning() || hasRunningSuccessive()) {
            return;
        }
        for (Task child : new ArrayList<>(successive)) {
            if (!child.isStarted()) {
                child.start();
                return;
            }
        }
    }

    private void checkComplete() {
        if (!isRunning()) {
            return;
        }
        for (Task child : children) {
            if (!child.isFinished()) {
                return;
            }
        }
        if (childError != null) {
            errorFinish(childError);
        } else {
            done();
        }
    }
}
