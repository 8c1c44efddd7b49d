package yo.host.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import rs.lib.RsSystemContext;

/**
 * Intents to other apps.
 */
public final class IntentHelper {
    private IntentHelper() {
    }

    /**
     * The system settings of this app, where its permissions are granted.
     */
    public static Intent createSettingsIntent() {
        String packageName = RsSystemContext.geti().getContext().getPackageName();
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null));
    }

    public static void openUri(Activity activity, Uri uri) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
