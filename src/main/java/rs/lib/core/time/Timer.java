package rs.lib.core.time;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import rs.lib.core.event.Event;
import rs.lib.core.event.Signal;
import rs.lib.event.TimerEvent;

/**
 * Ticks on the main looper every delay ms while running, dispatching a TimerEvent on onTick
 * (also reached as getTickSignal, getSignal, getEventDispatcher and getEvents). With a repeat
 * count it stops by itself after that many ticks, and isRunning is already false during the last
 * one; a later start begins a new round. Use it on the main thread.
 */
public class Timer {
    public final Signal<Event> onTick = new Signal<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tickRunnable = this::tick;
    private long delay;
    private final int repeatCount;
    private int count;
    private boolean running;
    private boolean disposed;
    private long startTime;
    private long lastTickTime;
    private long delta;

    public Timer(long delayMs) {
        this(delayMs, 0);
    }

    /**
     * repeatCount 0 ticks until stopped.
     */
    public Timer(long delayMs, int repeatCount) {
        this.delay = delayMs;
        this.repeatCount = repeatCount;
    }

    /**
     * Does nothing while running, or after dispose.
     */
    public void start() {
        if (running || disposed) {
            return;
        }
        running = true;
        startTime = SystemClock.uptimeMillis();
        lastTickTime = startTime;
        handler.postDelayed(tickRunnable, delay);
    }

    /**
     * Keeps the listeners and the tick count.
     */
    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        handler.removeCallbacks(tickRunnable);
    }

    /**
     * Sets the tick count back to 0 and, while running, restarts the countdown from the full
     * delay.
     */
    public void reset() {
        count = 0;
        if (running) {
            stop();
            start();
        }
    }

    /**
     * While running, the countdown restarts with the new delay.
     */
    public void setDelay(long delayMs) {
        delay = delayMs;
        if (running) {
            stop();
            start();
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Starts or stops the timer.
     */
    public void setRunning(boolean value) {
        if (value) {
            start();
        } else {
            stop();
        }
    }

    public void setEnabled(boolean value) {
        setRunning(value);
    }

    /**
     * Stops the timer for good; it dispatches no more ticks.
     */
    public void dispose() {
        stop();
        disposed = true;
    }

    /**
     * Milliseconds from the previous tick, or from start for the first one, to the latest tick.
     */
    public long getDelta() {
        return delta;
    }

    /**
     * Milliseconds since the timer was last started.
     */
    public long getTime() {
        return SystemClock.uptimeMillis() - startTime;
    }

    public Signal<Event> getTickSignal() {
        return onTick;
    }

    public Signal<Event> getSignal() {
        return onTick;
    }

    public Signal<Event> getEventDispatcher() {
        return onTick;
    }

    public Signal<Event> getEvents() {
        return onTick;
    }

    // The next tick is scheduled before the dispatch, so a listener that stops or resets the
    // timer cancels or replaces it.
    private void tick() {
        long now = SystemClock.uptimeMillis();
        delta = now - lastTickTime;
        lastTickTime = now;
        count++;
        if (repeatCount > 0 && count >= repeatCount) {
            running = false;
            count = 0;
        } else {
            handler.postDelayed(tickRunnable, delay);
        }
        onTick.dispatch(new TimerEvent());
    }
}
