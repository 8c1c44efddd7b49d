/*
 * Tests the static Time helpers: parsing and formatting ISO text in UTC, reporting malformed
 * input, day and hour arithmetic, calendar fields, the fixed and offset now, DateRange and
 * TimeFormat. Time and ErrorReporter keep static state, so restore puts back the default reporter,
 * a zero fixed time and a zero offset after each test. A time of 0 gets its own results
 * throughout: 0 from empty text, null or NaN from formatting and fractions, and an exception from
 * plusHours.
 */
package rs.lib.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import rs.lib.core.Environment;
import rs.lib.core.ErrorReporter;
import rs.lib.core.event.EventListener;

public class TimeTest {
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600000L;

    private static long utc(String iso) {
        return Instant.parse(iso).toEpochMilli();
    }

    @After
    public void restore() {
        // Static state would otherwise carry a test's reporter, fixed time or offset into the next
        // test.
        ErrorReporter.reporter = new ErrorReporter.Reporter();
        Time.setFixedTime(0);
        Time.setOffset(0);
    }

    @Test
    public void isoTextParsesToTheMomentAndBack() {
        assertEquals(utc("2024-05-01T10:30:00Z"), Time.parseDateTime("2024-05-01T10:30:00Z"));
        // Unpadded month and day and a lower-case z are accepted.
        assertEquals(utc("2024-05-01T10:30:00Z"), Time.parseDateTime("2024-5-1T10:30:00z"));
        // Missing seconds count as zero.
        assertEquals(utc("2024-05-01T10:30:00Z"), Time.parseDateTime("2024-05-01T10:30Z"));
        // A date alone gives midnight UTC.
        assertEquals(utc("2024-05-01T00:00:00Z"), Time.parseDateTime("2024-05-01"));
        assertEquals(utc("2024-05-01T00:00:00Z"), Time.parseDate("2024-05-01"));
        // A local time keeps its wall clock: the offset is matched and left out.
        assertEquals(utc("2024-05-01T10:30:00Z"), Time.parseDateTime("2024-05-01T10:30:00+03:00"));
        assertEquals("2024-05-01T10:30:00", Time.formatDateTime(utc("2024-05-01T10:30:00Z")));
        // formatDate keeps the UTC date: 23:59 stays on the 1st.
        assertEquals("2024-05-01", Time.formatDate(utc("2024-05-01T23:59:00Z")));
        assertEquals("09:05:07", Time.formatTime(utc("2024-05-01T09:05:07Z")));
        // Empty and null text parse to 0, and 0 formats to null.
        assertEquals(0, Time.parseDateTime(""));
        assertEquals(0, Time.parseDate(null));
        assertNull(Time.formatDateTime(0));
    }

    @Test
    public void malformedTextIsReportedAndRejected() {
        List<String> reported = new ArrayList<>();
        ErrorReporter.reporter = new ErrorReporter.Reporter() {
            @Override
            public void report(String key, String value) {
                reported.add(key + "=" + value);
            }
        };
        try {
            // Malformed text throws IllegalArgumentException with the message "unexpected input",
            // and the input is first reported under the key "input".
            Time.parseDateTime("May 1st, 2024");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("unexpected input", e.getMessage());
        }
        try {
            // A two-digit year is rejected the same way.
            Time.parseDate("24-05-01");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(List.of("input=May 1st, 2024", "input=24-05-01"), reported);
        try {
            // The parser itself throws IllegalStateException on empty text, whereas parseDateTime
            // returns 0 for it.
            IsoDateParser.INSTANCE.parseDateInto(IsoDateParser.getCalendar(), "");
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void dayAndHourArithmetic() {
        long t = utc("1970-01-02T01:01:01.500Z");
        // For 01:01:01.500, hoursOfDay is 1 + 61/3600 and minutesOfHour is 1 + 1/60, so the half
        // second shows only in secondsOfMinute.
        assertEquals(1.0169444f, Time.hoursOfDay(t), 1e-5f);
        assertEquals(1.0166667f, Time.minutesOfHour(t), 1e-5f);
        assertEquals(1.5f, Time.secondsOfMinute(t), 1e-5f);
        assertTrue(Float.isNaN(Time.hoursOfDay(0)));
        assertEquals(86400000L, Time.floorToDay(t));
        assertEquals(utc("1970-01-02T01:01:00Z"), Time.truncateToMinute(t));
        assertEquals(1, Time.dayNumber(t));
        // diffDays counts calendar days: 00:10 on the 3rd and 23:50 on the 1st are only 24h20m
        // apart but two days.
        assertEquals(2, Time.diffDays(utc("2024-03-03T00:10:00Z"), utc("2024-03-01T23:50:00Z")));
        // 1.5 hours is 5400000 ms.
        assertEquals(t + 5400000L, Time.plusHours(t, 1.5f));
        assertEquals(t, Time.minusHours(t + 5400000L, 1.5f));
        // Six hours are counted from the start of t's day, 86400000, whatever t's time of day.
        assertEquals(86400000L + 6 * HOUR, Time.addHoursToDayStart(t, 6));
        try {
            Time.plusHours(0, 1);
            fail();
        } catch (IllegalStateException expected) {
        }
        int deviceOffset = Environment.utcCalendar().getField(15) + Environment.utcCalendar().getField(16);
        // With NaN hours, plusHours adds the sum of fields 15 and 16 of the UTC calendar instead
        // of a number of hours.
        assertEquals(t + deviceOffset, Time.plusHours(t, Float.NaN));
    }

    @Test
    public void calendarFieldsForEachMonthAndWeekday() {
        for (int month = 1; month <= 12; month++) {
            long date = Time.makeDate(2024, month, 15);
            assertEquals(utc(String.format("2024-%02d-15T00:00:00Z", month)), date);
            assertEquals(2024, Time.yearOf(date));
            // makeDate takes months 1 to 12, but monthOf returns them from 0.
            assertEquals(month - 1, Time.monthOf(date));
            assertEquals(15, Time.dayOfMonthOf(date));
        }
        // 2024-09-01 is a Sunday, Calendar's day 1.
        for (int day = 0; day < 7; day++) {
            assertEquals(day + 1, Time.dayOfWeekOf(utc("2024-09-01T12:00:00Z") + day * 24 * HOUR));
        }
        assertEquals(utc("2024-02-29T13:14:15Z"), Time.makeTime(2024, 2, 29, 13, 14, 15));
        long march = utc("2023-03-05T00:00:00Z");
        long april = utc("2024-04-01T00:00:00Z");
        assertEquals(-1, Time.compareDates(march, april, true));
        assertEquals(-1, Time.compareDates(march, april, false));
        // With false the year is left out, so 5 May 2023 comes after 1 April 2024.
        assertEquals(1, Time.compareDates(utc("2023-05-05T00:00:00Z"), april, false));
        // The time of day is left out too: the same month and day compare equal.
        assertEquals(0, Time.compareDates(utc("2023-04-01T08:00:00Z"), april, false));
        // A zero date compares as greater.
        assertEquals(1, Time.compareDates(0, april, true));
    }

    @Test
    public void nowFollowsTheFixedTimeAndTheOffset() {
        int[] told = {0};
        EventListener<rs.lib.core.event.Event> listener = e -> told[0]++;
        Time.observable.add(listener);
        Time.setFixedTime(utc("2024-01-01T00:00:00Z"));
        assertEquals(utc("2024-01-01T00:00:00Z"), Time.now());
        assertEquals(utc("2024-01-01T02:00:00Z"), Time.nowPlusHours(2));
        Time.setFixedTime(0);
        // The offset is in minutes: 30 adds 30 * 60000 ms to the real clock.
        Time.setOffset(30);
        long expected = System.currentTimeMillis() + 30 * 60000L;
        // The 1000 ms tolerance covers the gap between the two clock reads.
        assertEquals(expected, Time.now(), 1000);
        Time.observable.remove(listener);
        // Three changes are made while the listener is attached, and it is told twice.
        assertEquals(2, told[0]);
    }

    @Test
    public void dateRangeCountsWholeDays() {
        DateRange range = new DateRange(utc("2024-05-01T10:00:00Z"), utc("2024-05-03T10:00:00Z"));
        assertTrue(range.contains(utc("2024-05-01T08:00:00Z")));
        // The range counts whole days: 08:00 on the first day and 23:00 on the last are inside
        // even though the end points are at 10:00.
        assertTrue(range.contains(utc("2024-05-03T23:00:00Z")));
        assertFalse(range.contains(utc("2024-04-30T23:00:00Z")));
        assertFalse(range.contains(utc("2024-05-04T00:00:00Z")));
    }

    @Test
    public void timeFormatOnBothClocks() {
        long afternoon = utc("2024-05-01T14:05:00Z");
        assertEquals("14:05", new TimeFormat(true).format(afternoon));
        assertEquals("2:05 PM", new TimeFormat(false).format(afternoon));
        // On the 12-hour clock, hour 14 becomes 2 PM and hour 0 becomes 12 AM.
        assertEquals("12:30 AM", new TimeFormat(false).format(utc("2024-05-01T00:30:00Z")));
        assertTrue(Time.isNonEmptyFormat(new TimeFormat(true), afternoon));
        // A zero time gives an empty format.
        assertFalse(Time.isNonEmptyFormat(new TimeFormat(true), 0));
    }
}
