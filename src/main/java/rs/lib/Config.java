package rs.lib;

/**
 * Screen figures of the display tree: scale is the screen density (pixels per dp), touchSlop the
 * distance in pixels a press may move and still count as a tap. The defaults are those of a
 * density 1 screen; the host that shows the stage sets the device's.
 */
public final class Config {
    public static float scale = 1f;
    public static int touchSlop = 8;
    /**
     * The density class of the screen's art: 1 for low densities up to 4 for the highest.
     */
    public static int densityLevel = 2;
    /**
     * Whether the screen takes touches, and whether it is a large one.
     */
    public static boolean isTouch = true;
    public static boolean isLarge = false;
    /**
     * The code runs in a test, which may want behaviour that does not depend on the country.
     */
    public static boolean isTest = false;

    private Config() {
    }
}
