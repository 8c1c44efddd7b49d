/*
 * Counts down a timeout against tick deltas and finishes the script once the timeout has passed.
 * The timeout is copied into the countdown only in doStart, so setTimeoutMs must be called before
 * the script starts.
 */
package yo.lib.gl.town.waitarea;

import kotlin.jvm.internal.Intrinsics;

import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManScript;

public final class ManWaitScript extends ManScript {
    @Override
    protected void doStart() {
        this.myTimeoutTimer = this.timeoutMs;
    }

    @Override
    protected void doTick(long deltaMs) {
        if (this.myTimeoutTimer != -1) {
            long remainingMs = this.myTimeoutTimer - deltaMs;
            this.myTimeoutTimer = remainingMs;
            // The script finishes only when the remaining time drops below zero. With a 1000 ms
            // timeout and ticks of 400 ms the countdown goes 600, 200, -200, so it finishes on the
            // third tick.
            if (remainingMs < 0) {
                this.myTimeoutTimer = -1;
                finish();
            }
        }
    }

    // -1 while no timeout is running
    private long myTimeoutTimer = -1;
    private long timeoutMs = 10000;

    public final long getTimeoutMs() {
        return this.timeoutMs;
    }

    public final void setTimeoutMs(long timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public ManWaitScript(Man man) {
        super(man);
        Intrinsics.checkNotNullParameter(man, "man");
    }
}
