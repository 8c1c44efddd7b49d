/*
 * Checks that a Ticker with a 25 ms step fires on the main looper with deltaMs equal to the step,
 * and that it stops firing after stop.
 */
package rs.lib.time;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TickerTest {
    private static void idleFor(long ms) {
        // Advances Robolectric's main-looper clock, so posted ticks run without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void ticksWithTheStepUntilStopped() {
        List<Long> steps = new ArrayList<>();
        Ticker ticker = new Ticker(25);
        ticker.onTick.add(e -> steps.add(ticker.deltaMs));
        ticker.start();
        // A second start adds no second stream of ticks: 100 ms gives four ticks, not eight.
        ticker.start();
        idleFor(100);
        assertEquals(List.of(25L, 25L, 25L, 25L), steps);
        ticker.stop();
        idleFor(100);
        assertEquals(4, steps.size());
    }
}
