package rs.lib.android.ui;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen sizes and dp to pixels.
 */
public final class DisplayUtil {
    private DisplayUtil() {
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Width and height of the screen, in pixels.
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }
}
