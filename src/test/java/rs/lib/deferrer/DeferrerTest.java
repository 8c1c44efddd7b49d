/*
 * Drives the Deferrer queue that belongs to the main thread controller, checking order,
 * cancellation, disposal and the limit on work that keeps re-queuing. Steps record their names in
 * a list, and Robolectric's runOneTask runs a single looper task, which tells what one flush of
 * the queue performs. Tests that replace the static error reporter put back a default one
 * afterwards.
 */
package rs.lib.deferrer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.RsSystemContext;
import rs.lib.core.ErrorReporter;

/**
 * The main thread's deferred queue, as the Host sets it up at start.
 */
@RunWith(RobolectricTestRunner.class)
public class DeferrerTest {
    private final List<String> log = new ArrayList<>();

    /**
     * A step only appends its name, so the list's order shows the run order.
     */
    private Function0<Unit> step(String name) {
        return () -> {
            log.add(name);
            return Unit.INSTANCE;
        };
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void restore() {
        ErrorReporter.reporter = new ErrorReporter.Reporter();
    }

    @Test
    public void queuedWorkRunsInOrderInOneFlush() {
        Deferrer deferrer = ControllerRegistry.getCurrentDeferrer();
        // The current deferrer on the main thread is the main controller's own, so work queued
        // here shares its queue.
        assertSame(RsSystemContext.geti().mainThreadController.getDeferrer(), deferrer);
        deferrer.enqueue(step("a"), "a");
        deferrer.enqueue(() -> {
            log.add("b");
            // Work queued during a flush runs in that same flush, after the items that were
            // already waiting.
            deferrer.enqueue(step("d"), "d");
            return Unit.INSTANCE;
        }, "b");
        deferrer.enqueue(step("c"), "c");
        assertEquals(List.of(), log);

        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(List.of("a", "b", "c", "d"), log);
        // All four ran in one looper task and nothing else was left posted.
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void cancelSkipsWaitingAndRunningItems() {
        Deferrer deferrer = ControllerRegistry.getCurrentDeferrer();
        Function0<Unit> b = step("b");
        Function0<Unit> c = step("c");
        deferrer.enqueue(() -> {
            log.add("a");
            // Cancelling "c" from inside a running step and cancelling "b" before the flush both
            // stop them from running.
            deferrer.cancel(c);
            return Unit.INSTANCE;
        }, "a");
        deferrer.enqueue(b, "b");
        deferrer.enqueue(c, "c");
        deferrer.cancel(b);
        idle();
        assertEquals(List.of("a"), log);
    }

    @Test
    public void disposeDropsTheQueues() {
        // A new Deferrer is used so disposing it leaves the shared one untouched.
        Deferrer deferrer = new Deferrer(RsSystemContext.geti().mainThreadController);
        deferrer.dispose();
        // After dispose, cancel is a silent no-op while enqueue throws NullPointerException.
        deferrer.cancel(step("a"));
        try {
            deferrer.enqueue(step("b"), "b");
            fail();
        } catch (NullPointerException expected) {
        }
        assertEquals(List.of(), log);
    }

    @Test
    public void endlessWorkStopsAfter121PassesAndIsReported() {
        List<String> reported = new ArrayList<>();
        ErrorReporter.reporter = new ErrorReporter.Reporter() {
            @Override
            public void report(Throwable e) {
                reported.add(e.getMessage());
            }
        };
        Deferrer deferrer = ControllerRegistry.getCurrentDeferrer();
        // A one-element array lets the lambda re-queue itself.
        Function0<Unit>[] again = new Function0[1];
        again[0] = () -> {
            log.add("x");
            if (log.size() < 200) {
                deferrer.enqueue(again[0], "again");
            }
            return Unit.INSTANCE;
        };
        deferrer.enqueue(again[0], "again");
        shadowOf(Looper.getMainLooper()).runOneTask();
        // One flush runs 122 steps before stopping and sends two reports to the reporter, the
        // second one's message beginning "Deferrer.apply(), too many steps".
        assertEquals(122, log.size());
        assertEquals(2, reported.size());
        assertTrue(reported.get(1).startsWith("Deferrer.apply(), too many steps"));
        // The remaining work runs on later looper tasks until the step stops re-queuing at 200
        // entries.
        idle();
        assertEquals(200, log.size());
    }
}
