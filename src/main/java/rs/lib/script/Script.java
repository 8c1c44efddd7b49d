package rs.lib.script;

import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskEvent;
import rs.lib.time.Ticker;

/**
 * A task that runs on its owner's ticks rather than on a thread: start() calls doStart() at once,
 * each tick(ms) while running and playing calls doTick(ms), and the script ends with finish() or
 * cancel(), which call doFinish(). Pausing (setPlay(false)) stops the ticks and tells doPlay().
 * A script on a ticker of its own (setTicker) is ticked by it. A finished script can be started
 * again.
 */
public class Script extends Task {
    private boolean myIsPlay = true;
    private Ticker myTicker;
    private final EventListener<Event> onTick = e -> tick(myTicker.deltaMs);

    public boolean isPlay() {
        return myIsPlay;
    }

    public void setPlay(boolean value) {
        if (myIsPlay == value) {
            return;
        }
        myIsPlay = value;
        doPlay(value);
    }

    public void setTicker(Ticker ticker) {
        if (myTicker != null) {
            myTicker.onTick.remove(onTick);
        }
        myTicker = ticker;
        if (ticker != null) {
            ticker.onTick.add(onTick);
        }
    }

    @Override
    public void start() {
        if (isFinished()) {
            reset();
        }
        super.start();
    }

    public void tick(long ms) {
        if (!isRunning() || !myIsPlay) {
            return;
        }
        doTick(ms);
    }

    public void finish() {
        done();
    }

    @Override
    protected void doStart() {
    }

    @Override
    protected void doFinish(TaskEvent e) {
        doFinish();
    }

    protected void doFinish() {
    }

    protected void doTick(long ms) {
    }

    protected void doPlay(boolean value) {
    }
}
