package rs.lib.util;

public final class StringUtil {
    private StringUtil() {
    }

    /**
     * 5 gives "05"; numbers of two digits or more stay as they are.
     */
    public static String twoDigits(int value) {
        return value < 10 && value >= 0 ? "0" + value : Integer.toString(value);
    }

    /**
     * Each line of the text indented by two spaces.
     */
    public static String indent(String text) {
        return "  " + text.replace("\n", "\n  ");
    }

    /**
     * The texts one after another; a null one gives "null".
     */
    public static String concat(String... texts) {
        StringBuilder sb = new StringBuilder();
        for (String text : texts) {
            sb.append(text);
        }
        return sb.toString();
    }

    /**
     * "true" in any case gives true; anything else, null too, gives false.
     */
    public static boolean parseBoolean(String text) {
        return "true".equalsIgnoreCase(text);
    }
}
