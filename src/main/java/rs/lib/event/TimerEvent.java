package rs.lib.event;

import rs.lib.core.event.Event;

/**
 * What a Timer dispatches on each tick.
 */
public class TimerEvent extends Event {
    public static final String TICK = "tick";

    public TimerEvent() {
        super(TICK);
    }
}
