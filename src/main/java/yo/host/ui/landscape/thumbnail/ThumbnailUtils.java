package yo.host.ui.landscape.thumbnail;

import android.app.Activity;

import rs.lib.android.ui.DisplayUtil;

/**
 * Sizes of landscape thumbnails, in pixels: 100dp in the organizer's rows; on the category page as
 * many columns of at least 120dp as the screen width takes, two at least.
 */
public final class ThumbnailUtils {
    private ThumbnailUtils() {
    }

    public static int getThumbnailSize(Activity activity) {
        return DisplayUtil.dpToPx(activity, 100);
    }

    public static int columnCount(Activity activity) {
        return Math.max(2, DisplayUtil.getScreenSize(activity)[0] / DisplayUtil.dpToPx(activity, 120));
    }

    public static int cellSize(Activity activity) {
        return DisplayUtil.getScreenSize(activity)[0] / columnCount(activity);
    }
}
