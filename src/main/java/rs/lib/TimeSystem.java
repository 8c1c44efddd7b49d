package rs.lib;

import rs.lib.core.event.Event;
import rs.lib.core.event.Signal;
import rs.lib.time.TimeFormat;

/**
 * How the app writes times of day: 24-hour or 12-hour, as the host reads the device's setting
 * (24-hour until it does). onFormatChange is dispatched when setIs24Hour changes it.
 */
public final class TimeSystem {
    private static final TimeSystem instance = new TimeSystem();

    public final Signal<Event> onFormatChange = new Signal<>();
    private TimeFormat timeFormat = new TimeFormat(true);

    private TimeSystem() {
    }

    public static TimeSystem getInstance() {
        return instance;
    }

    public TimeFormat getTimeFormat() {
        return timeFormat;
    }

    public void setIs24Hour(boolean value) {
        if (timeFormat.is24Hour() == value) {
            return;
        }
        timeFormat = new TimeFormat(value);
        onFormatChange.dispatch(null);
    }
}
