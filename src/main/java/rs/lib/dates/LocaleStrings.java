package rs.lib.dates;

/**
 * The app's texts, looked up by their English text. English is the only language shipped, so
 * each key is its own text. The Host sets the locale when the app starts.
 */
public final class LocaleStrings {
    private static String locale;

    private LocaleStrings() {
    }

    public static void setLocale(String value) {
        locale = value;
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
}
