package rs.lib.core;

/**
 * Build switches. The debug and check switches are off in the app; the feature switches are set
 * to what the app ships with.
 */
public final class BuildFlags {
    /**
     * Turns on checks and output that only a debug build makes.
     */
    public static boolean debug = false;

    /**
     * Makes a failed GeneralUtil.require... check throw.
     */
    public static boolean strictAsserts = false;

    /**
     * Toolbars show the up arrow. Each screen that asks sets a listener on it that goes back.
     */
    public static boolean homeAsUpEnabled = true;

    /**
     * The app runs on a TV: list items take focus in touch mode, so the D-pad can select them.
     */
    public static boolean isTv = false;

    /**
     * A long press selects a landscape on the category page, for editing.
     */
    public static boolean landscapeEditing = true;

    /**
     * A category header in the landscape organizer opens the category page.
     */
    public static boolean categoryPageEnabled = true;

    /**
     * The clock is built with a second hand.
     */
    public static boolean secondClockHand = false;
}
