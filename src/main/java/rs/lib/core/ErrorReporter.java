package rs.lib.core;

import rs.lib.Log;
import rs.lib.util.GeneralUtil;

/**
 * Where the code reports states it did not expect. Every report goes to reporter, which logs it.
 */
public final class ErrorReporter {
    public static final ErrorReporter INSTANCE = new ErrorReporter();
    public static Reporter reporter = new Reporter();

    private ErrorReporter() {
    }

    public void report(Throwable e) {
        reporter.report(e);
    }

    public static class Reporter {
        public void report(Throwable e) {
            Log.warn("reported: " + GeneralUtil.stackTraceString(e));
        }

        /**
         * A value that explains the next report.
         */
        public void report(String key, String value) {
            Log.warn("reported: " + key + "=" + value);
        }
    }
}
