package rs.weather.radar.logging;

import g.f.a.m;
import g.f.b.k_2;

import rs.lib.Log;

public final class Logger {
    public static final Logger INSTANCE = new Logger();
    public static boolean enabled;
    public static boolean verbose;
    private static m<? super String, Object, String> formatter;

    private Logger() {
    }

    public final void setFormatter(m<? super String, Object, String> formatter) {
        Logger.formatter = formatter;
    }

    public static final void logDebug(String tag, String message, Object... args) {
        k_2.b(tag, "tag");
        k_2.b(message, "message");
        k_2.b(args, "args");
        if (enabled && verbose) {
            if (!(args.length == 0)) {
                m<? super String, Object, String> currentFormatter = formatter;
                if (currentFormatter == null) {
                    String string = "Required value was null.".toString();
                    throw new IllegalStateException(string);
                }
                message = (String) currentFormatter.a(message, args);
            }
            Log.d(tag, message);
        }
    }

    public static final void logInfo(String tag, String message, Object... args) {
        k_2.b(tag, "tag");
        k_2.b(message, "message");
        k_2.b(args, "args");
        if (enabled) {
            if (!(args.length == 0)) {
                m<? super String, Object, String> currentFormatter = formatter;
                if (currentFormatter == null) {
                    String string = "Required value was null.".toString();
                    throw new IllegalStateException(string);
                }
                message = (String) currentFormatter.a(message, args);
            }
            Log.d(tag, message);
        }
    }

    public final void logRemote(String tag, String message, Object... args) {
        k_2.b(tag, "tag");
        k_2.b(message, "message");
        k_2.b(args, "args");
        if (enabled) {
            if (!(args.length == 0)) {
                m<? super String, Object, String> currentFormatter = formatter;
                if (currentFormatter == null) {
                    String string = "Required value was null.".toString();
                    throw new IllegalStateException(string);
                }
                message = (String) currentFormatter.a(message, args);
            }
            rs.lib.core.ErrorReporter.log(message);
        }
    }
}
