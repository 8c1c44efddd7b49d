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
}
