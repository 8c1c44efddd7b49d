package rs.lib.time;

import rs.lib.util.StringUtil;

/**
 * Formats the time of day of a local time: "14:05" on a 24-hour clock, "2:05 PM" on a 12-hour
 * one. 0, the unset time, gives "".
 */
public class TimeFormat {
    private final boolean is24Hour;

    public TimeFormat(boolean is24Hour) {
        this.is24Hour = is24Hour;
    }

    public boolean is24Hour() {
        return is24Hour;
    }

    public String format(long time) {
        return format(time, false, false);
    }

    /**
     * With seconds, "14:05:09"; without the day half, "2:05" on a 12-hour clock.
     */
    public String format(long time, boolean seconds, boolean noDayHalf) {
        if (time == 0L) {
            return "";
        }
        int hour = Time.hourOf(time);
        String minutes = ":" + StringUtil.twoDigits(Time.minuteOf(time)) + (seconds ? ":" + StringUtil.twoDigits(Time.secondOf(time)) : "");
        if (is24Hour) {
            return StringUtil.twoDigits(hour) + minutes;
        }
        return (hour % 12 == 0 ? 12 : hour % 12) + minutes + (noDayHalf ? "" : hour < 12 ? " AM" : " PM");
    }

    /**
     * The hour alone: "14" on a 24-hour clock, "2 PM" on a 12-hour one.
     */
    public String formatShort(long time) {
        if (time == 0L) {
            return "";
        }
        int hour = Time.hourOf(time);
        if (is24Hour) {
            return StringUtil.twoDigits(hour);
        }
        return (hour % 12 == 0 ? 12 : hour % 12) + (hour < 12 ? " AM" : " PM");
    }
}
