package rs.lib.android.ui;

import android.view.View;

/**
 * Offsets that run leftward under a right-to-left layout: there a sum of offsets is negative,
 * measured back from the right edge.
 */
public final class RtlUtil {
    private RtlUtil() {
    }

    public static boolean isRtl(View view) {
        return view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static int signedSum(boolean rtl, int[] values) {
        int sum = 0;
        for (int value : values) {
            sum += value;
        }
        return rtl ? -sum : sum;
    }

    public static float signedAdd(boolean rtl, float value, int offset) {
        return rtl ? value - offset : value + offset;
    }
}
