package yo.host.ui;

import android.app.Activity;

import rs.lib.Log;
import stub.store.PlayStore;

/**
 * Opens the purchase of the full version in the store; source tells which screen asked (3: the
 * radar). The licence follows what the store then answers.
 */
public final class PurchaseLauncher {
    private PurchaseLauncher() {
    }

    public static void open(Activity activity, int source) {
        Log.info("PurchaseLauncher", "open: source=" + source);
        PlayStore.launchPurchase(activity);
    }
}
