/*
 * Exercises DeferredAction on the main looper: invalidate only schedules the action, and running
 * the looper performs it. Repeated invalidations before a run merge into one run, an invalidation
 * made inside the run schedules exactly one more, and dispose drops whatever is pending.
 */
package rs.lib.action;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeferredActionTest {
    private final List<String> log = new ArrayList<>();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void invalidationsBeforeTheRunGiveOneRun() {
        DeferredAction action = new DeferredAction(() -> log.add("run"), "test");
        // Neither invalidate nor request runs the action at once; all three calls together produce
        // a single run on the next idle.
        action.invalidate();
        action.request();
        action.invalidate();
        assertEquals(List.of(), log);
        idle();
        assertEquals(List.of("run"), log);
        // Once the run has happened, a new invalidation schedules a fresh run.
        action.invalidate();
        idle();
        assertEquals(List.of("run", "run"), log);
    }

    @Test
    public void anInvalidationFromTheRunQueuesOneMore() {
        DeferredAction[] action = new DeferredAction[1];
        action[0] = new DeferredAction(() -> {
            log.add("run");
            if (log.size() < 2) {
                // The guard stops after the second run; the test expects that second run to happen
                // in the same idle call.
                action[0].invalidate();
            }
        }, "test");
        action[0].invalidate();
        idle();
        assertEquals(List.of("run", "run"), log);
    }

    @Test
    public void disposeCancelsThePendingRun() {
        DeferredAction action = new DeferredAction(() -> log.add("run"), "test");
        action.invalidate();
        // dispose cancels the pending run and makes the later invalidate schedule nothing.
        action.dispose();
        action.invalidate();
        idle();
        assertEquals(List.of(), log);
    }
}
