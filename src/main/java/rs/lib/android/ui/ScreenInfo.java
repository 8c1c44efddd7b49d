package rs.lib.android.ui;

import android.content.Context;
import android.content.res.Resources;

/**
 * How the screen is turned, and the system bars on it.
 */
public final class ScreenInfo {
    private ScreenInfo() {
    }

    /**
     * Configuration.ORIENTATION_PORTRAIT (1) or ORIENTATION_LANDSCAPE (2).
     */
    public static int getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    /**
     * The width of the navigation bar when it stands at the side of the screen, in pixels; 0 when
     * the system does not say.
     */
    public static int getNavigationBarWidth(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("navigation_bar_width", "dimen", "android");
        return id == 0 ? 0 : resources.getDimensionPixelSize(id);
    }
}
