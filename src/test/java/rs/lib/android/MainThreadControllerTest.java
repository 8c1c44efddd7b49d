/*
 * Uses the process-wide main thread controller from RsSystemContext and drives its work from
 * helper threads. A worker thread is started and joined before each assertion, so anything it
 * queued is already waiting on the main looper, and the Robolectric looper is then idled to run
 * it. This shows which calls run at once on the main thread, which are deferred, and which thread
 * checks throw elsewhere.
 */
package rs.lib.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.RsSystemContext;
import rs.lib.core.Environment;
import rs.lib.deferrer.Controller;

/**
 * The main thread's controller as the Host sets it up at start.
 */
@RunWith(RobolectricTestRunner.class)
public class MainThreadControllerTest {
    /**
     * Synchronized because worker threads append to it while the test thread reads it.
     */
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    /**
     * The shared controller is used, so these tests see the same instance as Environment and
     * RsSystemContext.
     */
    private final MainThreadController controller = RsSystemContext.geti().mainThreadController;

    /**
     * The step records its name and whether it ran on the main thread, and returns Unit as the
     * Kotlin function type requires.
     */
    private Function0<Unit> where(String name) {
        return () -> {
            log.add(name + (controller.isMainThread() ? " main" : " worker"));
            return Unit.INSTANCE;
        };
    }

    /**
     * join makes the worker's calls finished before the test goes on, so only the looper decides
     * when the queued work runs.
     */
    private static void onWorker(Runnable work) throws InterruptedException {
        Thread worker = new Thread(work);
        worker.start();
        worker.join();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void workFromAnotherThreadRunsOnTheMainThread() throws Exception {
        assertEquals(controller, Environment.threadController());
        // Both queueEvent and post, called from a worker, wait for the main looper and run there
        // in the order they were queued.
        onWorker(() -> controller.queueEvent(() -> log.add("a " + controller.isMainThread())));
        onWorker(() -> controller.post(where("b")));
        assertEquals(List.of(), log);
        idle();
        assertEquals(List.of("a true", "b main"), log);
        onWorker(() -> controller.runLater(where("c")));
        // flush, called on the main thread, does not run the step queued by runLater from the
        // worker; only idling the looper does.
        controller.flush();
        assertEquals(List.of("a true", "b main"), log);
        idle();
        assertEquals(List.of("a true", "b main", "c main"), log);
    }

    @Test
    public void checkThreadPassesOnlyOnTheMainThread() throws Exception {
        // These checks pass silently on the main thread.
        controller.checkThread();
        RsSystemContext.geti().checkMainThread();
        onWorker(() -> {
            for (Runnable check : new Runnable[] {controller::checkThread, controller::assertMainThread,
                    RsSystemContext.geti()::checkMainThread}) {
                try {
                    check.run();
                    log.add("passed");
                } catch (IllegalStateException expected) {
                    log.add("thrown");
                }
            }
        });
        // Each of the three checks throws IllegalStateException off the main thread; none passes.
        assertEquals(List.of("thrown", "thrown", "thrown"), log);
    }

    @Test
    public void executeRunsAtOnceOnlyOnTheMainThread() throws Exception {
        // On the main thread execute runs the step before returning.
        controller.execute(where("a"));
        assertEquals(List.of("a main"), log);
        // From a worker the same call is deferred, so "b" appears only after idle.
        onWorker(() -> controller.execute(where("b")));
        assertEquals(List.of("a main"), log);
        Controller asController = controller;
        // Called through the Controller interface, post also waits for the looper and runs after
        // "b".
        asController.post(() -> log.add("c"));
        assertEquals(1, log.size());
        idle();
        assertEquals(List.of("a main", "b main", "c"), log);
    }

    @Test
    public void theNetworkIsAvailableWhileTheActiveNetworkIsConnected() {
        RsSystemContext context = RsSystemContext.geti();
        assertTrue(context.isNetworkAvailable());
        ConnectivityManager manager = (ConnectivityManager) context.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the controller reports no network, so availability follows
        // the active network alone.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(context.isNetworkAvailable());
    }
}
