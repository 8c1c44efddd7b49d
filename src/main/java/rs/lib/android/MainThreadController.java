package rs.lib.android;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rs.lib.core.event.EventListener;
import rs.lib.core.event.Signal;
import rs.lib.deferrer.Controller;
import rs.lib.deferrer.Deferrer;
import rs.lib.mp.RsRunnable;

/**
 * The main thread's Controller. A lambda posted on the main thread runs in a later pass of the
 * main looper. One posted from another thread waits in the inbox, which the looper drains soon
 * after, in a pass of its own: the display tree shares this thread here, and calls flush() while it
 * attaches, so flush() runs nothing early. The ticker dispatches after each drain that ran
 * something. Its Deferrer is the main thread's deferred queue. queue, runLater and
 * queueEvent are other names of post; execute runs at once when already on the main thread.
 */
public final class MainThreadController implements Controller {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<Function0<Unit>> inbox = new ArrayList<>();
    private final ArrayList<Scheduled> scheduled = new ArrayList<>();
    private final Runnable drainInbox = this::drain;
    private final Signal<Object> ticker = new Signal<>();
    private final Deferrer deferrer = new Deferrer(this);

    @Override
    public void post(Function0<Unit> lambda) {
        if (isMainThread()) {
            postDelayed(lambda, 0);
            return;
        }
        synchronized (inbox) {
            inbox.add(lambda);
        }
        handler.post(drainInbox);
    }

    @Override
    public void post(RsRunnable runnable) {
        post(toLambda(runnable));
    }

    @Override
    public void queueEvent(RsRunnable runnable) {
        post(toLambda(runnable));
    }

    @Override
    public void queueEvent(Function0<Unit> lambda) {
        post(lambda);
    }

    public void queue(Function0<Unit> lambda) {
        post(lambda);
    }

    public void runLater(Function0<Unit> lambda) {
        post(lambda);
    }

    /**
     * Runs the lambda before returning when called on the main thread, else posts it.
     */
    public void execute(Function0<Unit> lambda) {
        if (isMainThread()) {
            lambda.invoke();
        } else {
            post(lambda);
        }
    }

    @Override
    public void postDelayed(Function0<Unit> lambda, long delay) {
        Scheduled item = new Scheduled(lambda);
        synchronized (scheduled) {
            scheduled.add(item);
        }
        handler.postDelayed(item, delay);
    }

    @Override
    public void cancel(Function0<Unit> lambda) {
        synchronized (inbox) {
            inbox.remove(lambda);
        }
        removeCallback(lambda);
    }

    @Override
    public void removeCallback(Function0<Unit> lambda) {
        synchronized (scheduled) {
            Iterator<Scheduled> iterator = scheduled.iterator();
            while (iterator.hasNext()) {
                Scheduled item = iterator.next();
                if (item.lambda == lambda) {
                    iterator.remove();
                    handler.removeCallbacks(item);
                }
            }
        }
    }

    @Override
    public void flush() {
    }

    private void drain() {
        if (!isMainThread()) {
            return;
        }
        boolean ran = false;
        while (true) {
            Function0<Unit> next;
            synchronized (inbox) {
                if (inbox.isEmpty()) {
                    break;
                }
                next = inbox.remove(0);
            }
            next.invoke();
            ran = true;
        }
        if (ran) {
            ticker.dispatch(null);
        }
    }

    @Override
    public boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    @Override
    public void checkThread() {
        assertMainThread();
    }

    @Override
    public void assertMainThread() {
        if (!isMainThread()) {
            throw new IllegalStateException("Not the main thread: " + Thread.currentThread().getName());
        }
    }

    /**
     * Nothing to do: the main looper wakes by itself when work is posted.
     */
    @Override
    public void wakeUp() {
    }

    @Override
    public Deferrer getDeferrer() {
        return deferrer;
    }

    @Override
    public Signal<?> getTicker() {
        return ticker;
    }

    @Override
    public void attachListener(EventListener listener) {
        ticker.add(listener);
    }

    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public boolean isRunning() {
        return true;
    }

    private static Function0<Unit> toLambda(RsRunnable runnable) {
        return () -> {
            runnable.run();
            return Unit.INSTANCE;
        };
    }

    private final class Scheduled implements Runnable {
        final Function0<Unit> lambda;

        Scheduled(Function0<Unit> lambda) {
            this.lambda = lambda;
        }

        @Override
        public void run() {
            synchronized (scheduled) {
                scheduled.remove(this);
            }
            lambda.invoke();
        }
    }
}
