package rs.lib;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import rs.lib.util.GeneralUtil;

/**
 * The app's log. Every line goes to the Android log under the tag "yo", at its level: debug for
 * d, debug and log, info, warn, and error for error and severe. A tag given by the caller starts
 * the line ("tag: text"), and a detail goes on the next line. With arguments, the text is formatted
 * by String.format; text that does not format is written as it is, followed by the arguments.
 */
public final class Log {
    private static final String TAG = "yo";

    /**
     * Landscapes live in Storage Access Framework folders rather than in plain files. Off in the
     * app, which keeps them in its own folders.
     */
    public static boolean scopedStorage = false;

    /**
     * Landscape imports that have not finished. Each import lowers it when it ends.
     */
    public static int pendingTasks;

    /**
     * The stack trace of the last exception written to the log, null until there is one.
     */
    public static String lastStackTrace;

    private Log() {
    }

    public static void d(String tag, String message) {
        debug(tag, message);
    }

    public static void d(String tag, String format, Object... args) {
        debug(tag, format, args);
    }

    public static void debug(String message) {
        write(android.util.Log.DEBUG, message);
    }

    public static void debug(String tag, String message) {
        write(android.util.Log.DEBUG, tag + ": " + message);
    }

    public static void debug(String tag, String format, Object... args) {
        debug(tag, format(format, args));
    }

    public static void log(String message) {
        debug(message);
    }

    public static void log(String tag, String message) {
        debug(tag, message);
    }

    public static void log(String tag, String format, Object... args) {
        debug(tag, format, args);
    }

    public static void info(String message) {
        write(android.util.Log.INFO, message);
    }

    public static void info(String tag, String message) {
        info(tag + ": " + message);
    }

    public static void info(String tag, String format, Object... args) {
        info(tag, format(format, args));
    }

    public static void warn(String message) {
        write(android.util.Log.WARN, message);
    }

    public static void warn(String message, String detail) {
        warn(message + "\n" + detail);
    }

    public static void warning(String message) {
        warn(message);
    }

    public static void error(String message) {
        write(android.util.Log.ERROR, message);
    }

    /**
     * Writes the exception's stack trace and keeps it in lastStackTrace.
     */
    public static void error(Throwable e) {
        lastStackTrace = GeneralUtil.stackTraceString(e);
        error(lastStackTrace);
    }

    public static void logException(Throwable e) {
        error(e);
    }

    public static void severe(String message) {
        error(message);
    }

    public static void severe(String message, String detail) {
        error(message + "\n" + detail);
    }

    /**
     * The stack trace of the calling thread, as text.
     */
    public static String stackTrace() {
        return GeneralUtil.currentStackTrace();
    }

    /**
     * One "key=value" line for each entry, in the map's order. Null and empty maps give "".
     */
    public static String dump(Map<String, String> map) {
        if (map == null) return "";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (sb.length() != 0) sb.append("\n");
            sb.append(entry.getKey()).append("=").append(entry.getValue());
        }
        return sb.toString();
    }

    private static String format(String format, Object[] args) {
        if (args == null || args.length == 0) return format;
        try {
            return String.format(Locale.US, format, args);
        } catch (RuntimeException e) {
            return format + " " + Arrays.toString(args);
        }
    }

    private static void write(int priority, String text) {
        android.util.Log.println(priority, TAG, text == null ? "null" : text);
    }
}
