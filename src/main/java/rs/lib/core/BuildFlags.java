package rs.lib.core;

/**
 * Build switches. Both are off in the app.
 */
public final class BuildFlags {
    /**
     * Turns on checks that only a debug build makes.
     */
    public static boolean debug = false;

    /**
     * Makes a failed GeneralUtil.require... check throw.
     */
    public static boolean strictAsserts = false;
}
