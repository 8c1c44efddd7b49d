package yo.host.ui.landscape.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

/**
 * What the app handing over a landscape file says about it.
 */
public final class LandscapeFileReader {
    private LandscapeFileReader() {
    }

    /**
     * The file's display name, null when its provider gives none.
     */
    public static LandscapeFileInfo readFileInfo(Context context, Uri uri) {
        LandscapeFileInfo info = new LandscapeFileInfo();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                info.name = cursor.getString(0);
            }
        }
        return info;
    }

    public static class LandscapeFileInfo {
        public String name;
    }
}
