/*
 * Keeps the provider id chosen for each weather request kind, current and forecast, for one
 * first-home location id, and stores it as a flat JSON object. Instances come from the constructor
 * or from buildFromJson, which reads the same three keys that writeJson writes. A provider change
 * that really alters the stored value tells the owning WeatherManager to invalidate.
 */
package yo.lib.model.weather;

import com.crashlytics.android.Crashlytics;

import java.util.HashMap;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.util.GeneralUtil;

public final class FirstHomeWeatherProviders {
    public static final Companion Companion = new Companion();
    private final String firstHomeId;
    private boolean myIsInvalid;

    /**
     * Keyed by request id. Only ids in WeatherRequest.WEATHER_REQUESTS get in through setProvider,
     * and a missing key reads as null.
     */
    private final HashMap<String, String> myProviders = new HashMap<>();
    private final WeatherManager myHost;

    public FirstHomeWeatherProviders(WeatherManager host, String firstHomeId) {
        this.myHost = host;
        if (firstHomeId == null) {
            throw new IllegalStateException("firstHomeId is null");
        }
        this.firstHomeId = firstHomeId;
    }

    public final String getFirstHomeId() {
        return this.firstHomeId;
    }

    public final void setProvider(String requestId, String providerId) {
        if (!WeatherRequest.WEATHER_REQUESTS.contains(requestId)) {
            throw new IllegalStateException("Unexpected requestId=" + requestId);
        }
        // Setting the same id again, including null over null, returns early, so the host is not
        // invalidated for a no-op.
        if (GeneralUtil.equalsNullSafe(getProvider(requestId), providerId)) {
            return;
        }
        this.myProviders.put(requestId, providerId);
        invalidate();
    }

    private final void invalidate() {
        this.myHost.invalidate();
    }

    public final String getProvider(String requestId) {
        if (!WeatherRequest.WEATHER_REQUESTS.contains(requestId)) {
            throw new IllegalStateException("Unexpected requestId=" + requestId);
        }
        return this.myProviders.get(requestId);
    }

    /**
     * Only reached from buildFromJson. It writes straight into the map and bypasses setProvider,
     * so loading never invalidates the host.
     */
    private final void readJson(JSONObject json) {
        this.myProviders.put("current", JsonUtil.getString(json, "currentProviderId"));
        this.myProviders.put("forecast", JsonUtil.getString(json, "forecastProviderId"));
    }

    public final void writeJson(JSONObject json) {
        String str = this.firstHomeId;
        if (str == null) {
            throw new IllegalStateException("myFirstHomeId is null");
        }
        JsonUtil.putString(json, "firstHomeId", str);
        JsonUtil.putString(json, "currentProviderId", this.myProviders.get("current"));
        JsonUtil.putString(json, "forecastProviderId", this.myProviders.get("forecast"));
    }

    public static final FirstHomeWeatherProviders buildFromJson(WeatherManager manager, JSONObject json) {
        return Companion.buildFromJson(manager, json);
    }

    public static final class Companion {
        private Companion() {
        }

        public final FirstHomeWeatherProviders buildFromJson(WeatherManager host, JSONObject json) {
            // A null object, or one without firstHomeId, yields null instead of throwing. In the
            // second case the JSON is recorded with the crash reporter first, so callers must
            // handle a null result.
            if (json == null) {
                return null;
            }
            String firstHomeId = JsonUtil.getString(json, "firstHomeId");
            if (firstHomeId == null) {
                Crashlytics.setString("json", JsonUtil.toJsonString(json));
                Crashlytics.logException(new IllegalStateException("firstHomeId missing"));
                return null;
            }
            FirstHomeWeatherProviders providers = new FirstHomeWeatherProviders(host, firstHomeId);
            providers.readJson(json);
            return providers;
        }
    }
}
