package rs.lib.dates;

import rs.lib.core.event.Event;
import rs.lib.core.event.Signal;

/**
 * The app's texts, looked up by their English text. English is the only language shipped, so
 * each key is its own text. The Host sets the locale when the app starts.
 */
public final class LocaleStrings {
    /**
     * Dispatched when setLocale changes the locale.
     */
    public static final Signal<Event> localeChange = new Signal<>();
    private static String locale;

    private LocaleStrings() {
    }

    public static void setLocale(String value) {
        if (value == null ? locale == null : value.equals(locale)) {
            return;
        }
        locale = value;
        localeChange.dispatch(null);
    }

    public static String getLocale() {
        return locale;
    }

    public static boolean isSet() {
        return locale != null;
    }

    public static String get(String key) {
        return key;
    }

    /**
     * The translation of key, or null when there is none; English texts are their own keys.
     */
    public static String localize(String key) {
        return key;
    }
}
