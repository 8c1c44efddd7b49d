package rs.lib.network;

import rs.lib.core.event.Event;
import rs.lib.core.event.Signal;

/**
 * A switch that holds the app's automatic downloads back while it is locked: WeatherUpdater waits
 * and tries again when onChange tells that the lock is lifted. Nothing locks it in this app.
 */
public final class InternetAccessLock {
    public static final Signal<Event> onChange = new Signal<>();

    private InternetAccessLock() {
    }

    public static boolean isLocked() {
        return false;
    }
}
