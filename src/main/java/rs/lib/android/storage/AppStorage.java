package rs.lib.android.storage;

import android.content.Context;

import java.io.File;

/**
 * Where the app keeps its files.
 */
public final class AppStorage {
    private AppStorage() {
    }

    /**
     * The app's cache folder on shared storage. When shared storage is not mounted, Android gives
     * none, and the app's internal cache folder is returned instead.
     */
    public static File getExternalCacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        return dir != null ? dir : context.getCacheDir();
    }
}
