/*
 * Checks sun and moon calculations against reference times. MoonPhaseCalculator, set to a UTC
 * instant, gives the sun's horizontal position and the moon phase at a GeoPoint. RiseSetEvent
 * takes a place, a time in the day, a zone offset in hours and the name of an event kind. It gives
 * rise and set as hours or millis from local midnight, and 0 when the threshold is never crossed.
 * Tolerances are written in minutes.
 */
package rs.lib.l.astro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Instant;

import org.junit.Test;

/**
 * Reference times from the NOAA solar equations and published moon phases of April 2024.
 */
public class SunMoonTest {
    /**
     * One minute as a fraction of an hour, so 6 + 4.5 * MINUTES is 06:04:30.
     */
    private static final double MINUTES = 1 / 60.0;
    private static final GeoPoint EQUATOR = new GeoPoint(0, 0);
    private static final GeoPoint NORTH_60 = new GeoPoint(60, 0);

    private static long utc(String iso) {
        return Instant.parse(iso).toEpochMilli();
    }

    private static HorizontalPosition sunAt(GeoPoint place, String iso) {
        // A new calculator for each call, so no earlier time carries over.
        MoonPhaseCalculator calculator = new MoonPhaseCalculator();
        calculator.setTime(utc(iso));
        return calculator.getSunHorizontal(place);
    }

    private static MoonPhaseInfo moonAt(GeoPoint place, long time) {
        MoonPhaseCalculator calculator = new MoonPhaseCalculator();
        calculator.setTime(time);
        return calculator.getMoonPhase(place);
    }

    @Test
    public void equinoxAtTheEquator() {
        assertTrue(sunAt(EQUATOR, "2024-03-20T12:07:00Z").elevation > 88.5);
        HorizontalPosition morning = sunAt(EQUATOR, "2024-03-20T06:05:00Z");
        // At sunrise the sun is due east, azimuth 90, on the horizon.
        assertEquals(90, morning.azimuth, 1);
        assertEquals(0, morning.elevation, 1);
        assertTrue(AngleUtil.isAzimuthEast(morning));
        assertFalse(AngleUtil.isAzimuthEast(sunAt(EQUATOR, "2024-03-20T18:00:00Z")));

        RiseSetEvent day = new RiseSetEvent(EQUATOR, utc("2024-03-20T10:00:00Z"), 0, "sunRiseSet");
        assertEquals(6 + 4.5 * MINUTES, day.getRiseHours(), 4 * MINUTES);
        assertEquals(18 + 11.2 * MINUTES, day.getSetHours(), 4 * MINUTES);
        // Millis are the same instant from midnight: hours × 3,600,000, to within a minute.
        assertEquals(day.getRiseHours() * 3600000, day.getRiseMillis(), 60000);
    }

    @Test
    public void summerDayAt60North() {
        HorizontalPosition noon = sunAt(NORTH_60, "2024-06-21T12:01:00Z");
        // Solstice noon at 60 north: 90 - 60 + 23.44 = 53.44 degrees, due south.
        assertEquals(53.44, noon.elevation, 0.3);
        assertEquals(180, noon.azimuth, 1);

        RiseSetEvent day = new RiseSetEvent(NORTH_60, utc("2024-06-21T10:00:00Z"), 0, "sunRiseSet");
        assertEquals(2 + 35.3 * MINUTES, day.getRiseHours(), 5 * MINUTES);
        assertEquals(21 + 27.8 * MINUTES, day.getSetHours(), 5 * MINUTES);

        RiseSetEvent civil = new RiseSetEvent(NORTH_60, utc("2024-06-21T10:00:00Z"), 0, "civilianTwilight");
        assertEquals(48.1 * MINUTES, civil.getRiseHours(), 8 * MINUTES);
        assertEquals(23 + 15 * MINUTES, civil.getSetHours(), 8 * MINUTES);

        // The sun stays above -12 degrees all night: no nautical twilight.
        RiseSetEvent nautical = new RiseSetEvent(NORTH_60, utc("2024-06-21T10:00:00Z"), 0, "nauticalTwilight");
        // The threshold is never crossed, so both millis are 0 and formatSet gives "none".
        assertEquals(0, nautical.getRiseMillis());
        assertEquals(0, nautical.getSetMillis());
        assertEquals("none", nautical.formatSet());
    }

    @Test
    public void localDayFollowsTheTimeZone() {
        // Three hours east the local day starts at 21:00 UTC the evening before.
        RiseSetEvent day = new RiseSetEvent(new GeoPoint(0, 45), utc("2024-03-20T10:00:00Z"), 3, "sunRiseSet");
        // 45 degrees east is 45/15 = 3 hours ahead; with offset 3 the local rise stays near 06:04,
        // as at longitude 0 in UTC.
        assertEquals(6 + 4.5 * MINUTES, day.getRiseHours(), 5 * MINUTES);
    }

    @Test
    public void moonPhases() {
        // Near 1 at full moon and near 0 at new moon; the quarters are about half, waxing for the
        // first and waning for the last.
        assertTrue(moonAt(EQUATOR, utc("2024-04-23T23:49:00Z")).illuminatedFraction > 0.98);
        assertTrue(moonAt(EQUATOR, utc("2024-04-08T18:21:00Z")).illuminatedFraction < 0.02);
        MoonPhaseInfo firstQuarter = moonAt(EQUATOR, utc("2024-04-15T19:13:00Z"));
        assertEquals(0.5, firstQuarter.illuminatedFraction, 0.05);
        assertTrue(firstQuarter.isWaxing);
        MoonPhaseInfo lastQuarter = moonAt(EQUATOR, utc("2024-05-01T11:27:00Z"));
        assertEquals(0.5, lastQuarter.illuminatedFraction, 0.05);
        assertFalse(lastQuarter.isWaxing);
    }

    @Test
    public void moonRiseAndSet() {
        long midnight = utc("2024-04-23T00:00:00Z");
        // One hour after midnight falls inside the local day of April 23.
        RiseSetEvent moon = new RiseSetEvent(EQUATOR, midnight + 3600000, 0, "moonRiseSet");
        // The day before full moon it rises about when the sun sets.
        assertEquals(18, moon.getRiseHours(), 1.5);
        // At the reported rise and set times the moon's elevation is close to the horizon.
        assertEquals(0.13, moonAt(EQUATOR, midnight + moon.getRiseMillis()).moonPosition.elevation, 0.5);
        assertEquals(0.13, moonAt(EQUATOR, midnight + moon.getSetMillis()).moonPosition.elevation, 0.5);
    }
}
