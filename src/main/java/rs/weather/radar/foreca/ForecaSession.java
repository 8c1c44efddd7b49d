/*
 * Wraps the web client with a cached bearer token so callers can fetch radar capabilities and map
 * tiles without handling login. Each fetch first calls ensureAuthenticated. Under the instance
 * lock, that call reuses the stored AuthenticationData while its age in seconds is below
 * expiresIn. Otherwise it logs in again with the RadarAuth credentials and stamps the new data
 * with the current time and a "Bearer " header value. The fetch then copies authData under the
 * same lock and passes its header to the web client. Errors from login and capabilities become
 * false or null, except that JSON errors are rethrown in debug builds; getTile catches only
 * IOException.
 */
package rs.weather.radar.foreca;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;

import kotlinx.serialization.json.JsonException;

import rs.lib.core.AnalyticsLogger;
import rs.lib.core.BuildFlags;
import rs.lib.core.Environment;
import rs.lib.Log;
import rs.lib.time.DateCalendar;
import rs.lib.time.IsoDateParser;
import rs.weather.radar.RadarAuth;
import rs.weather.radar.context.ThreadLocalHolder;
import rs.weather.radar.foreca.model.AuthenticationData;
import rs.weather.radar.foreca.model.CapabilitiesData;
import rs.weather.radar.logging.Logger;

public final class ForecaSession {
    public static final Companion companion = new Companion(null);
    /**
     * Null before the first login and after a failed renewal; written only in authenticate, which
     * runs under the instance lock, and read by the fetch methods under that same lock.
     */
    private AuthenticationData authData;
    private final ForecaWebClient webClient;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public ForecaSession(ForecaWebClient webClient) {
        Intrinsics.checkParameterIsNotNull(webClient, "webClient");
        this.webClient = webClient;
    }

    /**
     * Compares whole elapsed seconds with expiresIn. For data 3,599,500 ms old with expiresIn
     * 3600, integer division gives 3599 < 3600, so the token is kept; at 3,600,000 ms it gives
     * 3600 and a new login follows. Reads authData without locking, so it relies on being called
     * from authenticate under the lock.
     */
    private final boolean isTokenValid() {
        AuthenticationData authenticationData = this.authData;
        if (authenticationData == null) {
            return false;
        }
        // Token age in seconds against its lifetime
        return (Environment.nowMillis() - authenticationData.timestamp) / ((long) 1000) < ((long) authenticationData.expiresIn);
    }

    /**
     * Returns null when login fails or any exception occurs, except that in debug builds a JSON
     * parse error escapes wrapped in IllegalStateException.
     */
    public final CapabilitiesData getCapabilities() {
        try {
            return fetchCapabilities();
        } catch (JsonException e) {
            if (BuildFlags.debug) {
                throw new IllegalStateException(e);
            }
            Log.error(e);
            return null;
        } catch (Exception e) {
            Log.error(e);
            return null;
        }
    }

    private final CapabilitiesData fetchCapabilities() throws IOException {
        if (!ensureAuthenticated()) {
            return null;
        }
        AuthenticationData authenticationData;
        // A re-login replaces the field rather than changing the object, so a local copy taken
        // under the lock stays consistent through the null checks and the request.
        synchronized (this) {
            authenticationData = this.authData;
        }
        if (authenticationData != null) {
            String authHeaderValue = authenticationData.authHeaderValue;
            if (authHeaderValue != null) {
                CapabilitiesData capabilities = this.webClient.getCapabilities(authHeaderValue);
                // The event is sent once the request returns without throwing, even when the
                // returned body is null.
                logAction("caps");
                return capabilities;
            }
        }
        return null;
    }

    /**
     * Returns the tile bytes, or null when login fails, the request throws IOException or the
     * client returns null. It returns an empty array when the client gets a 400 response.
     */
    public final byte[] getTile(int x, int y, int zoom, int id, long time) {
        if (!ensureAuthenticated()) {
            return null;
        }
        // The per-thread calendar is reused instead of allocated per tile; it is reset with
        // setMillis before each use.
        DateCalendar dateCalendar = ThreadLocalHolder.INSTANCE.getPerThreadState().get();
        dateCalendar.setMillis(time);
        StringBuilder sb = new StringBuilder();
        String formatDateTime = IsoDateParser.INSTANCE.formatDateTime(dateCalendar);
        // The IllegalStateException thrown here is not caught in this method, so it reaches the
        // caller of getTile.
        if (formatDateTime == null) {
            throw new IllegalStateException("Required value was null.");
        }
        String requestTimeString = sb.append(formatDateTime).append("Z").toString();
        AuthenticationData authenticationData;
        synchronized (this) {
            authenticationData = this.authData;
        }
        if (authenticationData != null) {
            String authHeaderValue = authenticationData.authHeaderValue;
            if (authHeaderValue != null) {
                try {
                    // The client takes zoom first, matching the z/x/y order of the tile path.
                    byte[] tile = this.webClient.getTile(zoom, x, y, requestTimeString, id, authHeaderValue);
                    logAction("tile");
                    return tile;
                } catch (IOException e) {
                    Log.error(e);
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Synchronized so concurrent tile and capabilities requests run logins one at a time and never
     * see a half-built authData. Missing credentials throw IllegalStateException inside
     * authenticate, which the general catch turns into false.
     */
    public final synchronized boolean ensureAuthenticated() {
        try {
            return authenticate();
        } catch (JsonException e) {
            if (BuildFlags.debug) {
                throw new IllegalStateException(e);
            }
            Log.error(e);
            return false;
        } catch (Exception e) {
            Log.error(e);
            return false;
        }
    }

    private final boolean authenticate() throws IOException {
        if (this.authData != null && isTokenValid()) {
            return true;
        }
        // Clearing first means a failed or throwing login leaves authData null, so no stale token
        // is reused.
        this.authData = null;
        String login = RadarAuth.INSTANCE.getLogin();
        if (login == null) {
            throw new IllegalStateException("Required value was null.");
        }
        String password = RadarAuth.INSTANCE.getPassword();
        if (password == null) {
            throw new IllegalStateException("Required value was null.");
        }
        AuthenticationData authenticate = this.webClient.authenticate(login, password);
        // The auth event is logged for every login call that returns, whether or not data came
        // back.
        logAction("auth");
        Logger.INSTANCE.logRemote("YoRadar::ForecaWebClient", new StringBuilder().append("authenticate: success=").append(authenticate != null).toString());
        if (authenticate == null) {
            return false;
        }
        // Local receipt time is stored because isTokenValid measures age from it in milliseconds
        // against expiresIn in seconds.
        authenticate.timestamp = Environment.nowMillis();
        // The header value is built once here so every later request reuses it unchanged.
        authenticate.authHeaderValue = "Bearer " + authenticate.accessToken;
        this.authData = authenticate;
        return true;
    }

    private final void logAction(String action) {
        // Each call sends one analytics event whose single action parameter is auth, caps or tile.
        AnalyticsLogger.instance.logEvent("radar_foreca", MapsKt.mapOf(TuplesKt.to("action", action)));
    }
}
