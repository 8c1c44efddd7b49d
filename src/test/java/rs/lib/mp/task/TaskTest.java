/*
 * Tests the task life cycle: start, progress and a single finish by success, error or
 * cancellation, with the order of signals, doStart, doFinish and the callback recorded in a shared
 * log. Further tests cover composite tasks with parallel and successive children, and a watcher
 * group that receives a child's error and lets a retryable rerun it or let it fail. The last test
 * covers background tasks that run off the main thread and finish on it. Job tasks never end on
 * their own; each test ends them with done, errorFinish or cancel.
 */
package rs.lib.mp.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.WeatherError;
import rs.lib.concurrent.BackgroundTask;
import rs.lib.core.task.ContentErrorEvent;

@RunWith(RobolectricTestRunner.class)
public class TaskTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts with an empty log.
     */
    private final List<String> log = new ArrayList<>();

    /** A task that finishes when the test says so. */
    private class Job extends Task {
        final String name;

        Job(String name) {
            this.name = name;
            // The start and finish signals log separately from doStart and doFinish, so the tests
            // can check the order of hooks and signals.
            onStartSignal.add(e -> log.add(name + " start"));
            onFinishSignal.add(e -> log.add(name + " signal"));
        }

        @Override
        protected void doStart() {
            log.add(name + " run");
        }

        @Override
        protected void doFinish(TaskEvent e) {
            // Reads the ending at finish time: "ok" on success, otherwise "cancelled", otherwise
            // the error id.
            log.add(name + " finish " + (isSuccess() ? "ok" : isCancelled() ? "cancelled" : getError().id));
        }
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about 5 seconds, idling the main looper so that
     * work posted to it runs. On timeout it returns quietly and leaves the failure to the
     * assertions that follow.
     */
    public static void waitFor(Task task) throws InterruptedException {
        for (int i = 0; i < 500 && !task.isFinished(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aTaskStartsReportsProgressAndFinishesOnce() {
        Job job = new Job("a");
        // The callback checks that the event carries the finishing task itself.
        job.onFinishCallback = e -> log.add("a callback " + (e.task == job));
        job.onProgressSignal.add(e -> log.add("progress " + ((TaskEvent) e).progress + "/" + ((TaskEvent) e).total));
        job.start();
        assertTrue(job.isRunning());
        job.progress(1, 4);
        job.done();
        // The second done, the late error and the cancel all come after the finish and change
        // neither the log nor the state.
        job.done();
        job.errorFinish(new WeatherError("late", "late"));
        job.cancel();
        // Order: start signal, doStart, progress, then doFinish, the callback and, last, the
        // finish signal.
        assertEquals(List.of("a start", "a run", "progress 1/4", "a finish ok", "a callback true", "a signal"), log);
        assertTrue(job.isFinished() && job.isSuccess() && !job.isRunning());
    }

    @Test
    public void errorAndCancelEndings() {
        Job failing = new Job("f");
        failing.start();
        failing.errorFinish(new WeatherError("e1", "broken"));
        assertEquals("e1", failing.getError().id);
        assertFalse(failing.isSuccess());

        Job cancelled = new Job("c");
        // A cancel before start does not stop the later start: the log shows c running, and the
        // second cancel ends it as cancelled.
        cancelled.cancel();
        cancelled.start();
        cancelled.cancel();
        assertTrue(cancelled.isCancelled());
        assertEquals(List.of("f start", "f run", "f finish e1", "f signal", "c start", "c run", "c finish cancelled", "c signal"), log);
    }

    @Test
    public void aTaskThatIsNotNeededIsDoneWithoutRunning() {
        // Because doNeed returns false, start skips the start signal and doStart and finishes at
        // once as a success.
        Job job = new Job("n") {
            @Override
            protected boolean doNeed() {
                return false;
            }
        };
        job.start();
        assertEquals(List.of("n finish ok", "n signal"), log);
    }

    @Test
    public void aCompositeFinishesWhenAllChildrenHave() {
        CompositeTask composite = new CompositeTask();
        Job a = new Job("a");
        Job b = new Job("b");
        Job optional = new Job("o");
        composite.add(a);
        // Added with false and Task.PARALLEL between a and b; its error comes after b's, and the
        // composite's error stays "bad".
        composite.add(optional, false, Task.PARALLEL);
        composite.add(b);
        composite.start();
        assertTrue(a.isRunning() && b.isRunning());
        b.errorFinish(new WeatherError("bad", "bad"));
        optional.errorFinish(new WeatherError("ignored", "ignored"));
        // Two children have failed, but a is still running, so the composite goes on.
        assertTrue(composite.isRunning());
        Job late = new Job("late");
        // A child added while the composite runs is started at once.
        composite.add(late);
        assertTrue(late.isRunning());
        a.done();
        assertTrue(composite.isRunning());
        late.done();
        assertTrue(composite.isFinished());
        // The composite finishes only after both a and late are done, and it reports b's error.
        assertEquals("bad", composite.getError().id);

        CompositeTask empty = new CompositeTask();
        // With no children, start finishes at once with success.
        empty.start();
        assertTrue(empty.isSuccess());
    }

    @Test
    public void successiveChildrenRunOneAfterAnother() {
        CompositeTask composite = new CompositeTask();
        Job first = new Job("1");
        Job second = new Job("2");
        // Successive children start one at a time: second waits for first's done.
        composite.add(first, true, CompositeTask.SUCCESSIVE);
        composite.add(second, true, CompositeTask.SUCCESSIVE);
        composite.start();
        assertFalse(second.isStarted());
        first.done();
        assertTrue(second.isRunning());
        second.done();
        assertTrue(composite.isSuccess());
    }

    @Test
    public void cancellingACompositeCancelsItsChildren() {
        CompositeTask composite = new CompositeTask();
        Job child = new Job("c");
        composite.add(child);
        composite.start();
        composite.cancel();
        assertTrue(child.isCancelled());
        assertTrue(composite.isCancelled());
    }

    @Test
    public void aWatcherCollectsItsChildrenErrors() {
        TaskGroup watcher = new TaskGroup();
        watcher.setWatcher(true);
        List<ContentErrorEvent> errors = new ArrayList<>();
        watcher.onErrorSignal.add(e -> {
            ContentErrorEvent event = (ContentErrorEvent) e;
            errors.add(event);
            // Each error reaches the listener as a ContentErrorEvent, which the listener keeps and
            // consumes.
            event.consume();
        });
        Job child = new Job("w");
        watcher.add(child);
        // Adding a child to a watcher does not start it; the test starts it itself.
        assertFalse(child.isStarted());
        child.start();
        child.errorFinish(new WeatherError("net", "no network"));
        assertEquals("net", watcher.getError().id);
        assertEquals(1, errors.size());
        // The error did not finish the child; it stays running until the retryable is resumed.
        assertTrue(child.isRunning());

        // resume(false, true) runs the child again: the log gains a second "w run" but no new
        // start signal.
        errors.get(0).getRetryable().resume(false, true);
        assertEquals(List.of("w start", "w run", "w run"), log);
        child.errorFinish(new WeatherError("net", "again"));
        // resume(false, false) lets the second error stand, so the child ends with the error id
        // "net".
        errors.get(1).getRetryable().resume(false, false);
        assertEquals("net", child.getError().id);
        // The watcher got its child's error without ever being started itself.
        assertFalse(watcher.isStarted());
    }

    @Test
    public void aBackgroundTaskComesBackToTheMainThreadToFinish() throws Exception {
        Thread main = Thread.currentThread();
        // doRun reports which thread it ran on; doFinish logs the same check for the finish.
        BackgroundTask<String> task = new BackgroundTask<String>() {
            @Override
            protected void doRun() {
                setResult(Thread.currentThread() == main ? "main" : "background");
            }

            @Override
            protected void doFinish(TaskEvent e) {
                log.add("finished on " + (Thread.currentThread() == main ? "main" : "background"));
            }
        };
        task.start();
        // The finish is posted to the main looper, so the test has to idle it through waitFor.
        waitFor(task);
        assertEquals("background", task.getResult());
        assertEquals(List.of("finished on main"), log);

        BackgroundTask<Void> failing = new BackgroundTask<Void>() {
            @Override
            protected void doRun() throws Exception {
                throw new java.io.IOException("disk");
            }
        };
        failing.start();
        waitFor(failing);
        // An exception thrown in doRun becomes the task's error, with the exception's class name
        // as the id, and no result is set.
        assertEquals("java.io.IOException", failing.getError().id);
        assertNull(failing.getResult());
    }
}
