package yo.host;

import android.preference.PreferenceManager;

/**
 * The app's settings, in the default SharedPreferences; a setting that is not there is false.
 */
public class Preferences {
    public boolean getBoolean(String key) {
        return PreferenceManager.getDefaultSharedPreferences(Host.geti()).getBoolean(key, false);
    }
}
