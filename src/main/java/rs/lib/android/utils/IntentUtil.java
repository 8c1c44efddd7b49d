package rs.lib.android.utils;

import android.content.Intent;
import android.net.Uri;

import rs.lib.RsSystemContext;

/**
 * Intents that leave the app.
 */
public final class IntentUtil {
    private IntentUtil() {
    }

    /**
     * The app's page in the store, where the full version is bought.
     */
    public static Intent createActionIntent() {
        String packageName = RsSystemContext.geti().getContext().getPackageName();
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
    }

    /**
     * Lets the user pick one image.
     */
    public static Intent createPickImageIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        return intent;
    }
}
