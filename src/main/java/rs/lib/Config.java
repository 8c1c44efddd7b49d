package rs.lib;

/**
 * Screen figures of the display tree: scale is the screen density (pixels per dp), touchSlop the
 * distance in pixels a press may move and still count as a tap. The defaults are those of a
 * density 1 screen; the host that shows the stage sets the device's.
 */
public final class Config {
    public static float scale = 1f;
    public static int touchSlop = 8;

    private Config() {
    }
}
