/*
 * Checks through ContextCompat whether the app holds a permission; only PERMISSION_GRANTED gives
 * true, and any other result gives false.
 */
package rs.lib.android.permission;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public final class PermissionHelper {
    private PermissionHelper() {
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
