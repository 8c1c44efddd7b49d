package rs.lib.time;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import rs.lib.core.event.Event;
import rs.lib.core.event.Signal;

/**
 * The frame clock: while running it dispatches onTick on the main looper every interval ms.
 * deltaMs, also read as getTime() and getDelta(), is the step since the previous tick, or since
 * start for the first one.
 */
public class Ticker {
    public final Signal<Event> onTick = new Signal<>();

    /**
     * Milliseconds from the previous tick to the latest one.
     */
    public long deltaMs;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tickRunnable = this::tick;
    private final Event tickEvent = new Event("tick");
    private final int interval;
    private boolean running;
    private long lastTickTime;

    public Ticker(int intervalMs) {
        this.interval = intervalMs;
    }

    /**
     * Does nothing while running.
     */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        lastTickTime = SystemClock.uptimeMillis();
        handler.postDelayed(tickRunnable, interval);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tickRunnable);
    }

    public Signal<Event> getOnTick() {
        return onTick;
    }

    public Signal<Event> getSignal() {
        return onTick;
    }

    public long getTime() {
        return deltaMs;
    }

    public long getDelta() {
        return deltaMs;
    }

    private void tick() {
        long now = SystemClock.uptimeMillis();
        deltaMs = now - lastTickTime;
        lastTickTime = now;
        handler.postDelayed(tickRunnable, interval);
        onTick.dispatch(tickEvent);
    }
}
