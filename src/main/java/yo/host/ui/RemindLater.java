package yo.host.ui;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import yo.host.Host;

/**
 * When the rate dialog comes: a time in the default SharedPreferences. The first start sets it
 * three days ahead; once it has come, the dialog shows and comes again only when remind() sets a
 * new time.
 */
public class RemindLater {
    public static final String KEY = "rate_dialog_time";
    public static final long DELAY_MS = 3 * 24 * 3600 * 1000L;

    public void remind() {
        put(System.currentTimeMillis() + DELAY_MS);
    }

    /**
     * True when the time has come; the dialog is then not due again until remind().
     */
    public boolean take() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Host.geti());
        if (!preferences.contains(KEY)) {
            remind();
            return false;
        }
        if (System.currentTimeMillis() < preferences.getLong(KEY, 0)) {
            return false;
        }
        put(Long.MAX_VALUE);
        return true;
    }

    private static void put(long time) {
        PreferenceManager.getDefaultSharedPreferences(Host.geti()).edit().putLong(KEY, time).apply();
    }
}
