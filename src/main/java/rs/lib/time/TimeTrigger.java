package rs.lib.time;

/**
 * A named time of day, in hours (6.5 is 06:30).
 */
public class TimeTrigger {
    public final float hour;
    public final String name;

    public TimeTrigger(float hour, String name) {
        this.hour = hour;
        this.name = name;
    }
}
