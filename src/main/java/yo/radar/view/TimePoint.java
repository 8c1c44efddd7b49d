/*
 * One step of the timeline: its display text, whether it starts a day, its instant in milliseconds
 * and its fraction along the seek bar axis.
 */
package yo.radar.view;

public class TimePoint {
    public final float position;
    public String text;
    public boolean dayStart;
    public final long timeMillis;

    public TimePoint(String text, boolean dayStart, long timeMillis, float position) {
        this.text = text;
        this.dayStart = dayStart;
        this.timeMillis = timeMillis;
        this.position = position;
    }
}
