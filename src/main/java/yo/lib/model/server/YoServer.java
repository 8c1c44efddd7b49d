package yo.lib.model.server;

import android.content.Context;
import android.preference.PreferenceManager;

import rs.lib.ParameterMap;
import rs.lib.RsSystemContext;
import yo.app.R;

/**
 * The app's server. Its base URL is the "server_url" preference (the "server_url" string
 * resource when unset), read each time a URL is built.
 */
public final class YoServer {
    private static final YoServer instance = new YoServer();

    /**
     * Sent with each weather request when not 0.
     */
    public int version;

    private final ParameterMap params = new ParameterMap();

    private YoServer() {
    }

    public static YoServer geti() {
        return instance;
    }

    /**
     * The base URL, ending with "/".
     */
    public String getServerUrl() {
        Context context = RsSystemContext.geti().getContext();
        return PreferenceManager.getDefaultSharedPreferences(context).getString("server_url", context.getString(R.string.server_url));
    }

    /**
     * The weather script, which WeatherDownloadTask gives the request as query arguments.
     */
    public String getServerScriptUrl() {
        return getServerUrl() + "weather";
    }

    /**
     * Where the location info of a place, or of the caller's IP address, is asked for.
     */
    public String getLocationServerUrl() {
        return getServerUrl() + "location";
    }

    /**
     * Extra arguments for every weather request.
     */
    public ParameterMap getParams() {
        return params;
    }
}
