package rs.lib.android.ui;

import android.content.Context;

/**
 * Device pixels and scaled (font) pixels.
 */
public final class DisplayUtil {
    private DisplayUtil() {
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * A size in pixels as scaled pixels (sp), the unit of text sizes.
     */
    public static int toScaledSize(Context context, int px) {
        return Math.round(px / context.getResources().getDisplayMetrics().scaledDensity);
    }
}
