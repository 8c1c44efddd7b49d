package rs.lib.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import rs.lib.Log;
import rs.lib.util.GeneralUtil;

/**
 * Where the code reports states it did not expect. Every report goes to reporter. The default
 * Reporter keeps the values it is told, by key, and writes each exception to the log together with
 * those values and the latest log lines.
 */
public final class ErrorReporter {
    public static final ErrorReporter INSTANCE = new ErrorReporter();
    public static final ErrorReporter instance = INSTANCE;
    public static Reporter reporter = new Reporter();

    private static final int LOG_SIZE = 32;
    private static final Map<String, String> values = new LinkedHashMap<>();
    private static final List<String> logLines = new ArrayList<>();

    private ErrorReporter() {
    }

    public static void report(Throwable e) {
        reporter.report(e);
    }

    public static void reportException(Throwable e) {
        report(e);
    }

    /**
     * A value that explains the reports after it. A later value for the same key replaces it.
     */
    public static void report(String key, String value) {
        reporter.report(key, value);
    }

    public static void setCustomValue(String key, String value) {
        report(key, value);
    }

    /**
     * A line that goes with the next reports. The last 32 lines are kept.
     */
    public static synchronized void log(String message) {
        Log.info("crash log: " + message);
        logLines.add(message);
        if (logLines.size() > LOG_SIZE) logLines.remove(0);
    }

    public static class Reporter {
        public void report(Throwable e) {
            StringBuilder sb = new StringBuilder("reported: ").append(GeneralUtil.stackTraceString(e));
            synchronized (ErrorReporter.class) {
                for (Map.Entry<String, String> entry : values.entrySet()) {
                    sb.append("\n").append(entry.getKey()).append("=").append(entry.getValue());
                }
                for (String line : logLines) {
                    sb.append("\nlog: ").append(line);
                }
            }
            Log.error(sb.toString());
        }

        public void report(String key, String value) {
            synchronized (ErrorReporter.class) {
                values.put(key, value);
            }
            Log.debug("reported: " + key + "=" + value);
        }
    }
}
