/*
 * Describes one weather download: which location and request kind to fetch, an optional provider
 * and station, cache-bypass switches and extra query params. WeatherDownloadTask turns these
 * fields into a server URL, and FirstHomeWeatherProviders uses WEATHER_REQUESTS to check request
 * ids. The constructor normalizes and checks the location id and looks up its LocationInfo once.
 * When no provider was set explicitly, resolveServerProviderId later relies on that stored info.
 */
package yo.lib.model.weather;

import com.crashlytics.android.Crashlytics;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.Log;
import rs.lib.util.GeneralUtil;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfo;

public final class WeatherRequest {
    public static final String ALL = "*";
    public static final String CURRENT = "current";
    public static final String FORECAST = "forecast";
    public static final String NOWCASTING = "nowcasting";
    public static final String PROVIDER_DEFAULT = "default";
    public static final String PROVIDER_FORECA = "foreca";
    public static final String PROVIDER_FORECA_NOWCASTING = "foreca-nowcasting";
    public static final String PROVIDER_METAR = "metar";
    public static final String PROVIDER_METNO = "yrno";
    public static final String PROVIDER_NWS = "nws";
    public static final String PROVIDER_OWM = "owm";
    public static final Companion Companion = new Companion();
    /**
     * The request kinds that may carry a chosen provider. NOWCASTING and ALL are not in it, so
     * FirstHomeWeatherProviders rejects them.
     */
    public static final List<String> WEATHER_REQUESTS = new ArrayList<>(CollectionsKt.listOf(new String[]{CURRENT, FORECAST}));
    public boolean background;
    public String clientItem;
    public long downloadDelay;
    private String locationId;
    private boolean ignoreHttpCache;
    private boolean ignoreLocalCache;
    private boolean ignoreServerCache;
    private String myProviderId;
    private String requestId;
    private String stationId;
    /**
     * Extra query arguments. WeatherDownloadTask appends each one as key=value after the fixed
     * arguments.
     */
    public Map<String, String> params;
    public boolean manual;

    /**
     * Looked up once in the constructor and never refreshed, even if setLocationId later changes
     * the id.
     */
    private final LocationInfo info;

    public static final class Companion {
        private Companion() {
        }
    }

    public WeatherRequest(String locationId, String requestId) {
        this.locationId = locationId;
        // HTTP cache bypass is on by default, so the task adds a no_cache argument unless a caller
        // turns it off.
        this.ignoreHttpCache = true;
        // The id is normalized before the checks, so the rejected values are the normalized ones.
        // An unresolved #home alias or an empty id throws.
        this.locationId = LocationUtil.normalizeIdNotNull(this.locationId);
        if ("#home".equals(this.locationId)) {
            throw new IllegalArgumentException("locationId must be resolved");
        }
        if ("".equals(this.locationId)) {
            throw new IllegalArgumentException("locationId is an empty string");
        }
        this.requestId = requestId;
        this.stationId = null;
        this.myProviderId = null;
        this.params = new HashMap();
        this.info = LocationInfoCollection.geti().get(this.locationId);
        LocationInfo locationInfo = this.info;
        if (locationInfo != null) {
            ServerLocationInfo serverInfo = locationInfo.getServerInfo();
            String icaoResolved = locationInfo.getResolvedIcao();
            // A resolved ICAO code is sent as an icao param only when it differs from the server's
            // own code for the location. For example, resolved X against server Y adds icao=X.
            if (icaoResolved != null && !icaoResolved.equals(serverInfo.getIcao())) {
                this.params.put("icao", icaoResolved);
            }
        }
    }

    public final String getLocationId() {
        return this.locationId;
    }

    public final void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public final String getRequestId() {
        return this.requestId;
    }

    public final void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public final String getStationId() {
        return this.stationId;
    }

    public final void setStationId(String stationId) {
        this.stationId = stationId;
    }

    public final LocationInfo getInfo() {
        return this.info;
    }

    public final boolean getIgnoreLocalCache() {
        return this.ignoreLocalCache;
    }

    public final void setIgnoreLocalCache(boolean ignoreLocalCache) {
        this.ignoreLocalCache = ignoreLocalCache;
    }

    public final boolean getIgnoreHttpCache() {
        return this.ignoreHttpCache;
    }

    public final void setIgnoreHttpCache(boolean ignoreHttpCache) {
        this.ignoreHttpCache = ignoreHttpCache;
    }

    public final boolean getIgnoreServerCache() {
        return this.ignoreServerCache;
    }

    public final void setIgnoreServerCache(boolean ignoreServerCache) {
        this.ignoreServerCache = ignoreServerCache;
    }

    @Override
    public String toString() {
        // Gives location/request[/provider], then the station, the server-cache flag and a params
        // dump on following lines when present, for log output.
        String str = this.locationId + "/" + this.requestId;
        if (this.myProviderId != null) {
            str = str + "/" + this.myProviderId;
        }
        if (this.stationId != null) {
            str = str + ", stationId=" + this.stationId;
        }
        if (this.ignoreServerCache) {
            str = str + ", ignoreServerCache=" + this.ignoreServerCache;
        }
        String paramsString = Log.dump(this.params);
        if (paramsString != null && !"".equals(paramsString)) {
            return str + "\nparams...\n" + paramsString;
        }
        return str;
    }

    public final String getProviderId() {
        return this.myProviderId;
    }

    public final void setProviderId(String providerId) {
        // An empty id is treated as no provider. When the check lets the call continue, the empty
        // id is logged with a stack trace and stored as null.
        boolean emptyProvider = "".equals(providerId);
        GeneralUtil.requireTrue(!emptyProvider, "providerId is empty string");
        if (emptyProvider) {
            Log.warn("WeatherRequest.setProviderId(), providerId is empty string",
                    "this=" + this + ", stack...\n" + Log.stackTrace());
            providerId = null;
        }
        this.myProviderId = providerId;
    }

    /**
     * Falls back to the provider of the location's server info for this request when no provider is set.
     */
    public final String resolveServerProviderId() {
        // Throws on an empty location id. It also throws on a missing LocationInfo, after
        // recording the location id with the crash reporter, so the fallback needs the location to
        // have been known when the request was built.
        String str = this.myProviderId;
        if (str != null) {
            return str;
        }
        if ("".equals(this.locationId)) {
            throw new IllegalStateException("myLocationId is an empty string");
        }
        LocationInfo info = this.info;
        if (info == null) {
            Crashlytics.setString("myLocationId", this.locationId);
            throw new IllegalStateException("info missing");
        }
        ServerLocationInfo serverInfo = info.getServerInfo();
        return serverInfo.getProviderId(this.requestId);
    }
}
