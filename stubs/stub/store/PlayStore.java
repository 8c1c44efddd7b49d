package stub.store;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

/**
 * Stands in for the app store's billing service. Nothing can be bought here, so it always
 * answers that the full version is not purchased, and its purchase screen only says so.
 */
public final class PlayStore {
    private static boolean fullVersionPurchased;

    private PlayStore() {
    }

    public static boolean isFullVersionPurchased() {
        return fullVersionPurchased;
    }

    /**
     * The purchase screen of the full version: a dialog that says nothing can be bought, and the
     * full version stays not purchased.
     */
    public static void launchPurchase(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage("Nothing can be bought in this store.")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
