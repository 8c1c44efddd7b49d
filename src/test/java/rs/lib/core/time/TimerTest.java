/*
 * Drives Timer with Robolectric's paused main looper clock, so ticks happen only as time is
 * advanced through idleFor. Each logged tick records whether the event is a TimerEvent, the delay,
 * isRunning and whether it ran on the main looper, which lets the tests check the repeat count,
 * stop, dispose, reset and setDelay by tick count and content.
 */
package rs.lib.core.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.event.TimerEvent;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {
    private final List<String> log = new ArrayList<>();

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Timer logged(Timer timer) {
        timer.onTick.add(e -> log.add((e instanceof TimerEvent) + " " + timer.getDelta() + " "
                + timer.isRunning() + " " + (Looper.myLooper() == Looper.getMainLooper())));
        return timer;
    }

    @Test
    public void ticksOnTheMainLooperEveryDelay() {
        Timer timer = logged(new Timer(100));
        timer.start();
        // A second start does not add a second schedule: 250 ms at a 100 ms delay gives ticks at
        // 100 and 200 only, and getTime reads 250.
        timer.start();
        idleFor(250);
        assertEquals(List.of("true 100 true true", "true 100 true true"), log);
        assertEquals(250, timer.getTime());
    }

    @Test
    public void aRepeatCountEndsTheTicksAndRunningDropsBeforeTheLast() {
        Timer timer = logged(new Timer(50, 3));
        timer.start();
        idleFor(500);
        // With a repeat count of 3, isRunning is already false during the third tick, and no tick
        // follows in the remaining time.
        assertEquals(List.of("true 50 true true", "true 50 true true", "true 50 false true"), log);
        assertFalse(timer.isRunning());
        // Starting a finished timer gives a new series: three more ticks at 50, 100 and 150 ms
        // bring the log to 6.
        timer.start();
        idleFor(150);
        assertEquals(6, log.size());
    }

    @Test
    public void stopKeepsTheListenersAndDisposeEndsTheTimer() {
        Timer timer = logged(new Timer(100));
        timer.start();
        idleFor(100);
        timer.stop();
        idleFor(300);
        assertEquals(1, log.size());
        // stop keeps the listeners, so setRunning(true) resumes ticking; after dispose, start no
        // longer ticks and isRunning stays false.
        timer.setRunning(true);
        idleFor(100);
        assertEquals(2, log.size());
        timer.dispose();
        timer.start();
        idleFor(300);
        assertEquals(2, log.size());
        assertFalse(timer.isRunning());
    }

    @Test
    public void resetAndSetDelayRestartTheCountdown() {
        Timer timer = logged(new Timer(100, 2));
        timer.start();
        idleFor(100);
        idleFor(80);
        // Trace: first tick at 100; reset at 180 restarts the countdown so the next tick is due at
        // 280, hence still one tick at 260.
        timer.reset();
        idleFor(80);
        assertEquals(1, log.size());
        idleFor(20);
        // Tick two comes at 280, and setDelay there restarts the countdown to 580: at 579 there
        // are two ticks and it is running, and at 580 the third tick reports a delay of 300 and
        // not running.
        timer.setDelay(300);
        idleFor(299);
        assertEquals(2, log.size());
        assertTrue(timer.isRunning());
        idleFor(1);
        assertEquals("true 300 false true", log.get(2));
    }

    @Test
    public void aListenerCanStopTheTimer() {
        Timer timer = new Timer(10);
        timer.onTick.add(e -> {
            log.add("tick");
            // Stopping from inside the first tick prevents every later tick, though 100 ms would
            // allow ten.
            timer.stop();
        });
        timer.start();
        idleFor(100);
        assertEquals(List.of("tick"), log);
    }
}
