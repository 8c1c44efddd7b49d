package rs.lib;

/**
 * Switches that hold while the app runs, as opposed to the build switches in BuildFlags.
 */
public final class AppFlags {
    /**
     * The app runs with fewer features: the landscape organizer leaves out the random, author and
     * recent categories. Off in the app.
     */
    public static boolean limitedMode = false;

    /**
     * Set in performance-test runs. Off in the app.
     */
    public static boolean testPerformance = false;

    private AppFlags() {
    }

    /**
     * Expired weather is shown without its "Weather expired" notice. Nothing in the app hides it.
     */
    public static boolean isExpiredWeatherHidden() {
        return false;
    }
}
