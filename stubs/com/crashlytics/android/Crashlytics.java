package com.crashlytics.android;

import rs.lib.core.ErrorReporter;

/**
 * Stands in for the Crashlytics SDK, which is not served. Each call goes to ErrorReporter, which
 * writes it to the log and keeps the values for the reports after it.
 */
public final class Crashlytics {
    private Crashlytics() {
    }

    public static void logException(Throwable e) {
        ErrorReporter.report(e);
    }

    public static void setString(String key, String value) {
        ErrorReporter.report(key, value);
    }

    public static void setLong(String key, long value) {
        setString(key, Long.toString(value));
    }

    public static void setBool(String key, boolean value) {
        setString(key, Boolean.toString(value));
    }
}
