package rs.lib.time;

import rs.lib.core.event.Event;
import rs.lib.core.event.Signal;

/**
 * The moment a screen shows: live (now, following the clock) or a fixed time, in the time zone of
 * a place. observable is dispatched when the time or the zone is changed.
 */
public class Moment {
    public final Signal<Event> observable = new Signal<>();
    /**
     * The fixed GMT time in ms, 0 while live.
     */
    private long gmt;
    private float timeZone;

    public boolean isLive() {
        return gmt == 0;
    }

    /**
     * The GMT time in ms: now while live.
     */
    public long getGmt() {
        return gmt == 0 ? Time.now() : gmt;
    }

    /**
     * The local time of the place in ms: GMT plus the zone's hours.
     */
    public long getLocalTime() {
        return Time.plusHours(getGmt(), timeZone);
    }

    public long getMillis() {
        return getLocalTime();
    }

    public float getTimeZone() {
        return timeZone;
    }

    /**
     * Fixes the moment at a GMT time; 0 makes it live.
     */
    public void setGmt(long value) {
        if (gmt == value) {
            return;
        }
        gmt = value;
        observable.dispatch(null);
    }

    public void setTimeZone(float value) {
        if (timeZone == value) {
            return;
        }
        timeZone = value;
        observable.dispatch(null);
    }
}
