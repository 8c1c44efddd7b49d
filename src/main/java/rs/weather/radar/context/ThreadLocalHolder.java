package rs.weather.radar.context;

import rs.lib.time.DateCalendar;

public final class ThreadLocalHolder {
    public static final ThreadLocalHolder INSTANCE = new ThreadLocalHolder();

    /**
     * Each thread sees its own DateCalendar. get() returns null on a thread until that thread sets
     * one.
     */
    private static final ThreadLocal<DateCalendar> perThreadState = new ThreadLocal<>();

    private ThreadLocalHolder() {

    }

    public ThreadLocal<DateCalendar> getPerThreadState () {
        return perThreadState;
    }
}
