/*
 * Holds the ranges that touch one cell and turns a timeline position into a timestamp through the
 * first range that contains it.
 */
package yo.radar.cells;

import java.util.ArrayList;
import java.util.List;

class TimeRangeIndex {
    private List<TimeRange> ranges = new ArrayList<>();

    /**
     * Linear scan in insertion order; where ranges share a boundary, the earlier range wins.
     */
    public static TimeRange findRange(float position, List<TimeRange> list) {
        for (int i = 0; i < list.size(); i++) {
            TimeRange timeRange = list.get(i);
            if (TimeRange.inRange(position, timeRange.start, timeRange.end)) {
                return timeRange;
            }
        }
        return null;
    }

    public void add(TimeRange timeRange) {
        this.ranges.add(timeRange);
    }

    /**
     * Returns -1 when no held range contains the position.
     */
    public long timeAt(float position) {
        TimeRange range = findRange(position, this.ranges);
        return range == null ? -1 : range.timeAt(position);
    }
}
