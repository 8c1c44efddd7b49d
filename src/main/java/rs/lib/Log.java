package rs.lib;

/**
 * The app's log. Each line goes to standard output with its level, so it shows in the start
 * command's output and in the test reports.
 */
public final class Log {
    private Log() {
    }

    public static void info(String message) {
        System.out.println("I " + message);
    }

    public static void warn(String message) {
        System.out.println("W " + message);
    }

    public static void warning(String message) {
        warn(message);
    }
}
