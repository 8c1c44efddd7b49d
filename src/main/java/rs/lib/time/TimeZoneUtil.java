package rs.lib.time;

import java.util.Locale;

/**
 * A place's time zone as hours from UTC (5.5 for UTC+05:30), written as "+05:30".
 */
public final class TimeZoneUtil {
    private TimeZoneUtil() {
    }

    /**
     * Reads "+05:30", "-4", "3.5" and the like; null or other text gives NaN.
     */
    public static float parseTimeZone(String text) {
        if (text == null) return Float.NaN;
        String s = text.trim();
        try {
            int colon = s.indexOf(':');
            if (colon == -1) return Float.parseFloat(s);
            float hours = Float.parseFloat(s.substring(0, colon));
            float minutes = Integer.parseInt(s.substring(colon + 1)) / 60f;
            return s.startsWith("-") ? hours - minutes : hours + minutes;
        } catch (NumberFormatException e) {
            return Float.NaN;
        }
    }

    /**
     * NaN gives null.
     */
    public static String formatTimeZone(float hours) {
        if (Float.isNaN(hours)) return null;
        int minutes = Math.round(Math.abs(hours) * 60);
        return String.format(Locale.US, "%s%02d:%02d", hours < 0 ? "-" : "+", minutes / 60, minutes % 60);
    }
}
