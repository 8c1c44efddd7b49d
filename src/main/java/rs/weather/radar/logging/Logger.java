/*
 * Gates tagged messages behind two static switches. logInfo and logRemote write only when enabled
 * is true, logDebug also needs verbose, and logError writes at error level whenever enabled is
 * set. When extra args are passed, the message is first rewritten by the formatter given to
 * setFormatter, so it must be set before any call with args. With no args the message is used as
 * given.
 */
package rs.weather.radar.logging;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.Log;

public final class Logger {
    public static final Logger INSTANCE = new Logger();
    /**
     * Both switches start false, so nothing is written until enabled is set.
     */
    public static boolean enabled;
    public static boolean verbose;
    /**
     * Static, so the formatter set through the single instance applies to every method; it
     * receives the message and the whole args array as one Object.
     */
    private static Function2<? super String, Object, String> formatter;

    private Logger() {
    }

    public final void setFormatter(Function2<? super String, Object, String> formatter) {
        Logger.formatter = formatter;
    }

    public static final void logDebug(String tag, String message, Object... args) {
        Intrinsics.checkParameterIsNotNull(tag, "tag");
        Intrinsics.checkParameterIsNotNull(message, "message");
        Intrinsics.checkParameterIsNotNull(args, "args");
        if (enabled && verbose) {
            // A formatter is needed only when args are given; a null one then throws
            // IllegalStateException.
            if (!(args.length == 0)) {
                Function2<? super String, Object, String> currentFormatter = formatter;
                if (currentFormatter == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                message = currentFormatter.invoke(message, args);
            }
            Log.d(tag, message);
        }
    }

    public static final void logInfo(String tag, String message, Object... args) {
        Intrinsics.checkParameterIsNotNull(tag, "tag");
        Intrinsics.checkParameterIsNotNull(message, "message");
        Intrinsics.checkParameterIsNotNull(args, "args");
        if (enabled) {
            if (!(args.length == 0)) {
                Function2<? super String, Object, String> currentFormatter = formatter;
                if (currentFormatter == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                message = currentFormatter.invoke(message, args);
            }
            // Info messages go to the same Log.d call as debug ones; only the gate differs.
            Log.d(tag, message);
        }
    }

    /**
     * Written whenever the log is enabled, verbose or not, at error level.
     */
    public static final void logError(String tag, String message, Object... args) {
        if (enabled) {
            if (args.length != 0) {
                message = formatter.invoke(message, args);
            }
            // Unlike the other methods, the tag is folded into the text as "tag: message".
            Log.error(tag + ": " + message);
        }
    }

    public final void logRemote(String tag, String message, Object... args) {
        Intrinsics.checkParameterIsNotNull(tag, "tag");
        Intrinsics.checkParameterIsNotNull(message, "message");
        Intrinsics.checkParameterIsNotNull(args, "args");
        if (enabled) {
            if (!(args.length == 0)) {
                Function2<? super String, Object, String> currentFormatter = formatter;
                if (currentFormatter == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                message = currentFormatter.invoke(message, args);
            }
            // Goes to the error reporter's log instead of Log, and ignores verbose.
            rs.lib.core.ErrorReporter.log(message);
        }
    }
}
