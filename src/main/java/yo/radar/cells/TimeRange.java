/*
 * Maps one stretch of the 0..1 radar timeline, lying between two frames, to timestamps by linear
 * interpolation.
 */
package yo.radar.cells;

import rs.weather.radar.tile.RadarFrame;

class TimeRange {
    public float end;
    public RadarFrame endPoint;
    public float start;
    public RadarFrame startPoint;

    /**
     * Interpolates between the two frames' timestamps, with the fraction rounded to a whole
     * percent. Example: span 0.25..0.5 and position 0.3 give 20%, so frame timestamps 1000 and
     * 2000 yield 1200.
     */
    public long timeAt(float position) {
        int round = Math.round(((position - start) / (end - start)) * 100.0f);
        return this.startPoint.getTimestamp() + (((this.endPoint.getTimestamp() - this.startPoint.getTimestamp()) * ((long) round)) / 100);
    }

    /**
     * True when either endpoint lies within the inclusive bounds.
     */
    public boolean overlaps(float from, float to) {
        return inRange(from, this.start, this.end) || inRange(to, this.start, this.end);
    }

    @Override
    public String toString() {
        return String.format("[%s,%s,%s,%s]", new Object[]{Float.toString(this.start), Float.toString(this.end), this.startPoint.getLabel(), this.endPoint.getLabel()});
    }

    public static final boolean inRange(float value, float min, float max) {
        return value >= min && value <= max;
    }
}
