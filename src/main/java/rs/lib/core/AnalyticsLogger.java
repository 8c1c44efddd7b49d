package rs.lib.core;

import android.os.Bundle;

import java.util.Map;

import rs.lib.Log;

/**
 * The app's analytics events. No analytics service is attached: each event is written to the log
 * with its name and parameters.
 */
public final class AnalyticsLogger {
    public static final AnalyticsLogger instance = new AnalyticsLogger();

    private AnalyticsLogger() {
    }

    public void logEvent(String name, Map<String, ?> params) {
        Log.info("analytics: " + name + " " + params);
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder sb = new StringBuilder("{");
        if (params != null) {
            for (String key : params.keySet()) {
                if (sb.length() > 1) sb.append(", ");
                sb.append(key).append("=").append(params.get(key));
            }
        }
        Log.info("analytics: " + name + " " + sb.append("}"));
    }
}
