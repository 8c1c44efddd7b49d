package rs.lib.util;

import java.text.NumberFormat;

import rs.lib.dates.LocaleStrings;

/**
 * Turns values into the texts that the screens show.
 */
public final class TextFormat {
    public static final TextFormat INSTANCE = new TextFormat();

    private TextFormat() {
    }

    public String formatBoolean(boolean value) {
        return LocaleStrings.get(value ? "Yes" : "No");
    }

    /**
     * A count with the locale's grouping: "12,345".
     */
    public String format(int value) {
        return NumberFormat.getIntegerInstance().format(value);
    }
}
