package rs.lib.core;

import java.util.GregorianCalendar;
import java.util.TimeZone;

import rs.lib.deferrer.Controller;
import rs.lib.deferrer.ControllerRegistry;
import rs.lib.time.DateCalendar;

/**
 * The platform's clock, the two shared calendars and the calling thread's controller.
 * <p>
 * The app keeps a place's local time as milliseconds already shifted by the place's zone, so
 * localCalendar() reads their fields in UTC. utcCalendar() is in the device's zone: Time reads the
 * device's zone and DST offset from it to turn a UTC moment into the device's local time.
 */
public final class Environment {
    private static final DateCalendar localCalendar = new DateCalendar(new GregorianCalendar(TimeZone.getTimeZone("UTC")));
    private static final DateCalendar utcCalendar = new DateCalendar(new GregorianCalendar());

    private Environment() {
    }

    public static long nowMillis() {
        return System.currentTimeMillis();
    }

    /**
     * The Controller registered for the calling thread, or null when it has none.
     */
    public static Controller threadController() {
        return ControllerRegistry.getCurrentController();
    }

    public static DateCalendar localCalendar() {
        return localCalendar;
    }

    public static DateCalendar utcCalendar() {
        return utcCalendar;
    }
}
