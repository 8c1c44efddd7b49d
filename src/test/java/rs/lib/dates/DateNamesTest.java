/*
 * Checks the English default month and weekday name lists, the day label's order per language, and
 * the yes or no text of BooleanText.
 */
package rs.lib.dates;

import static org.junit.Assert.assertEquals;

import java.time.Instant;
import java.util.List;

import org.junit.Test;

import rs.lib.text.BooleanText;

public class DateNamesTest {
    @Test
    public void monthAndWeekdayNames() {
        // Name lists are cached state, so reset makes them come from the defaults whatever earlier
        // tests set.
        DateNames.reset();
        assertEquals(List.of("January", "February", "March", "April", "May", "June", "July", "August",
                "September", "October", "November", "December"), DateNames.getLongMonthNames());
        assertEquals(List.of("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"),
                DateNames.getShortMonthNames());
        // Weekday lists start on Sunday, so index 6 is Saturday.
        assertEquals(List.of("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"), DateNames.getShortDayNames());
        assertEquals("Saturday", DateNames.getLongDayNames().get(6));
        assertEquals(List.of("Su", "Mo", "Tu", "We", "Th", "Fr", "Sa"), DateNames.getTwoLetterDayNames());
    }

    @Test
    public void dayLabelPutsTheDayFirstInJapanese() {
        long monday = Instant.parse("2024-08-05T12:00:00Z").toEpochMilli();
        // For the same Monday at noon UTC, English puts the two-letter day before the day of month
        // and Japanese puts it after.
        assertEquals("Mo 5", DateNames.formatDate(monday, "en"));
        assertEquals("5 Mo", DateNames.formatDate(monday, "ja"));
    }

    @Test
    public void booleanText() {
        assertEquals("Yes", BooleanText.toDisplayText(true));
        assertEquals("No", BooleanText.toDisplayText(false));
    }
}
