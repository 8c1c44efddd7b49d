package rs.weather.radar.foreca;

import g.f.b.k_2;
import g.l.o;

import j.r;
import j.s;

import java.io.IOException;
import java.nio.charset.Charset;

import kotlinx.b.z;

import okhttp3.aa;
import okhttp3.ad;
import okhttp3.v;
import okhttp3.x;

import rs.lib.network.OkHttpProvider;
import rs.lib.core.ErrorReporter;
import rs.weather.radar.foreca.model.AuthenticationData;
import rs.weather.radar.foreca.model.CapabilitiesData;
import rs.weather.radar.logging.Logger;

public final class ForecaWebClient {
    private ForecaWebService service;

    public ForecaWebClient(String baseUrl) {
        k_2.b(baseUrl, "baseUrl");
        v mediaType = v.b("application/json");
        if (mediaType == null) {
            String obj = "Required value was null.".toString();
            throw new IllegalStateException(obj);
        }
        s.a_2 builder = new s.a_2().a(baseUrl).a(com.b.a.a.a.a.c_2.a((z) kotlinx.b.b.a_2.b.b(), mediaType));
        x client = OkHttpProvider.instance.getClient();
        if (client == null) {
            String obj2 = "Required value was null.".toString();
            throw new IllegalStateException(obj2);
        }
        Object created = builder.a(client).a().a(ForecaWebService.class);
        k_2.a(created, "retrofit.create(ForecaWebService::class.java)");
        this.service = (ForecaWebService) created;
    }

    public final AuthenticationData authenticate(String login, String password) throws IOException {
        k_2.b(login, "login");
        k_2.b(password, "password");
        j.b_2<AuthenticationData> call = this.service.authorize(login, password);
        if (call == null) {
            String obj = "Required value was null.".toString();
            throw new IllegalStateException(obj);
        }
        r<AuthenticationData> response = call.a();
        Logger.logDebug("ForecaRetrofitWebClient", "authenticate: resp code=" + response.a());
        return response.d();
    }

    public final CapabilitiesData getCapabilities(String authHeader) throws IOException {
        k_2.b(authHeader, "authHeader");
        j.b_2<CapabilitiesData> fetchCapabilities = this.service.fetchCapabilities(authHeader);
        if (fetchCapabilities == null) {
            String obj = "Required value was null.".toString();
            throw new IllegalStateException(obj);
        }
        Logger.logDebug("ForecaRetrofitWebClient", "getCapabilities: " + fetchCapabilities.e().a());
        r<CapabilitiesData> response = fetchCapabilities.a();
        Logger.logDebug("ForecaRetrofitWebClient", "getCapabilities: resp code=" + response.a());
        return response.d();
    }

    public final byte[] getTile(int zoom, int x, int y, String requestTimeString, int id, String authHeaderValue)
            throws IOException {
        k_2.b(requestTimeString, "requestTimeString");
        k_2.b(authHeaderValue, "authHeaderValue");
        j.b_2<ad> fetchTile = this.service.fetchTile(zoom, x, y, requestTimeString, id, authHeaderValue);
        if (fetchTile == null) {
            String obj = "Required value was null.".toString();
            throw new IllegalStateException(obj);
        }
        Logger.logDebug("YoRadar::ForecaWebClient", "getTile: " + fetchTile.e().a());
        r<ad> response = fetchTile.a();
        Logger.logDebug("YoRadar::ForecaWebClient", "getTile: resp code=" + response.a() + " for x=" + x + ", y=" + y + ", z=" + zoom + ", id=" + id + "  " + requestTimeString);
        ad body = response.d();
        if (response.c() && body != null) {
            return body.e();
        }
        if (response.a() != 400) {
            Object errorBody = response.e();
            if (errorBody == null) {
                errorBody = "";
            }
            Logger.logDebug("YoRadar::ForecaWebClient", "getTile: error=" + errorBody);
            return null;
        }
        aa request = fetchTile.e();
        k_2.a((Object) request, "call.request()");
        return handleTileError(request, response);
    }

    // Reports a rejected request time format; the caller gets an empty tile.
    private final byte[] handleTileError(aa request, r<ad> response) throws IOException {
        ad errorBody;
        if (response.a() == 400 && (errorBody = response.e()) != null) {
            byte[] bytes = errorBody.e();
            k_2.a((Object) bytes, "bytes");
            String text = decodeString(bytes);
            if (text != null && o.a((CharSequence) text, (CharSequence) "Invalid date format", false, 2, (Object) null)) {
                Logger.INSTANCE.logRemote("ForecaRetrofitWebClient", "handleTileErrorResponse: url=" + request.a() + ", " + text);
                ErrorReporter.instance.report((Exception) new IllegalArgumentException(text));
            }
        }
        return new byte[0];
    }

    private final String decodeString(byte[] bytes) {
        String text;
        try {
            Charset charset = g.l.d_2.a;
            text = new String(bytes, charset);
        } catch (Exception ignored) {
            text = null;
        }
        return text;
    }
}
