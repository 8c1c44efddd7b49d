package rs.weather.radar.context;

import java.util.GregorianCalendar;
import java.util.TimeZone;

import rs.lib.time.DateCalendar;

public final class ThreadLocalHolder {
    public static final ThreadLocalHolder INSTANCE = new ThreadLocalHolder();

    /**
     * Each thread sees its own DateCalendar, in UTC like the times that Time parses.
     */
    private static final ThreadLocal<DateCalendar> perThreadState = ThreadLocal.withInitial(() -> new DateCalendar(new GregorianCalendar(TimeZone.getTimeZone("UTC"))));

    private ThreadLocalHolder() {

    }

    public ThreadLocal<DateCalendar> getPerThreadState () {
        return perThreadState;
    }
}
