package rs.lib.script;

/**
 * Finishes once it has been ticked for delay ms (while playing), counted from its start.
 */
public class TimerScript extends Script {
    private long myDelay;
    private long myTime;

    public void setDelay(long delay) {
        myDelay = delay;
    }

    @Override
    protected void doStart() {
        myTime = 0;
    }

    @Override
    protected void doTick(long ms) {
        myTime += ms;
        if (myTime >= myDelay) {
            finish();
        }
    }
}
