/*
 * Performs the blocking HTTP calls behind the session: login, capabilities and tile download. The
 * constructor builds a Retrofit service from the base URL, the shared OkHttp client and a
 * non-strict kotlinx JSON converter. Each method then creates a call and runs it synchronously
 * with execute on the calling thread. It logs the status code and returns the parsed body, which
 * Retrofit leaves null for unsuccessful responses. Tiles differ: a 400 response is inspected for a
 * date-format complaint and answered with an empty array.
 */
package rs.weather.radar.foreca;

import kotlin.jvm.internal.Intrinsics;

import retrofit2.Response;
import retrofit2.Retrofit;

import java.io.IOException;

import kotlinx.serialization.StringFormat;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import rs.lib.network.OkHttpProvider;
import rs.lib.core.ErrorReporter;
import rs.weather.radar.foreca.model.AuthenticationData;
import rs.weather.radar.foreca.model.CapabilitiesData;
import rs.weather.radar.logging.Logger;

public final class ForecaWebClient {
    /**
     * Assigned only in the constructor, so the one Retrofit proxy serves all calls.
     */
    private ForecaWebService service;

    public ForecaWebClient(String baseUrl) {
        Intrinsics.checkParameterIsNotNull(baseUrl, "baseUrl");
        // The converter needs a media type, so a null parse result stops construction with
        // IllegalStateException.
        MediaType mediaType = MediaType.parse("application/json");
        if (mediaType == null) {
            throw new IllegalStateException("Required value was null.");
        }
        Retrofit.Builder builder = new Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(com.jakewharton.retrofit2.converter.kotlinx.serialization.KotlinSerializationConverterFactory.create((StringFormat) kotlinx.serialization.json.Json.Companion.getNonstrict(), mediaType));
        // Reuses the client held by OkHttpProvider instead of creating one; construction fails if
        // none is available.
        OkHttpClient client = OkHttpProvider.instance.getClient();
        if (client == null) {
            throw new IllegalStateException("Required value was null.");
        }
        ForecaWebService created = builder.client(client).build().create(ForecaWebService.class);
        Intrinsics.checkExpressionValueIsNotNull(created, "retrofit.create(ForecaWebService::class.java)");
        this.service = created;
    }

    /**
     * Sends the credentials as query parameters of a POST. Returns null for a non-2xx status or an
     * empty body; network failures surface as IOException from execute.
     */
    public final AuthenticationData authenticate(String login, String password) throws IOException {
        Intrinsics.checkParameterIsNotNull(login, "login");
        Intrinsics.checkParameterIsNotNull(password, "password");
        retrofit2.Call<AuthenticationData> call = this.service.authorize(login, password);
        if (call == null) {
            throw new IllegalStateException("Required value was null.");
        }
        Response<AuthenticationData> response = call.execute();
        Logger.logDebug("ForecaRetrofitWebClient", "authenticate: resp code=" + response.code());
        return response.body();
    }

    /**
     * Logs the full request URL before executing, then returns the parsed capabilities or null for
     * an unsuccessful response.
     */
    public final CapabilitiesData getCapabilities(String authHeader) throws IOException {
        Intrinsics.checkParameterIsNotNull(authHeader, "authHeader");
        retrofit2.Call<CapabilitiesData> fetchCapabilities = this.service.fetchCapabilities(authHeader);
        if (fetchCapabilities == null) {
            throw new IllegalStateException("Required value was null.");
        }
        Logger.logDebug("ForecaRetrofitWebClient", "getCapabilities: " + fetchCapabilities.request().url());
        Response<CapabilitiesData> response = fetchCapabilities.execute();
        Logger.logDebug("ForecaRetrofitWebClient", "getCapabilities: resp code=" + response.code());
        return response.body();
    }

    /**
     * Has three outcomes. A successful response with a body yields its bytes. A 400 goes to
     * handleTileError and yields an empty array. Any other case, including a 2xx with no body,
     * logs the error body and returns null. For example, a 404 returns null while a 400 returns a
     * zero-length array.
     */
    public final byte[] getTile(int zoom, int x, int y, String requestTimeString, int id, String authHeaderValue)
            throws IOException {
        Intrinsics.checkParameterIsNotNull(requestTimeString, "requestTimeString");
        Intrinsics.checkParameterIsNotNull(authHeaderValue, "authHeaderValue");
        retrofit2.Call<ResponseBody> fetchTile = this.service.fetchTile(zoom, x, y, requestTimeString, id, authHeaderValue);
        if (fetchTile == null) {
            throw new IllegalStateException("Required value was null.");
        }
        Logger.logDebug("YoRadar::ForecaWebClient", "getTile: " + fetchTile.request().url());
        Response<ResponseBody> response = fetchTile.execute();
        Logger.logDebug("YoRadar::ForecaWebClient", "getTile: resp code=" + response.code() + " for x=" + x + ", y=" + y + ", z=" + zoom + ", id=" + id + "  " + requestTimeString);
        ResponseBody body = response.body();
        if (response.isSuccessful() && body != null) {
            // Reads the whole streamed body into memory and closes it.
            return body.bytes();
        }
        if (response.code() != 400) {
            Object errorBody = response.errorBody();
            // A missing error body is logged as an empty string.
            if (errorBody == null) {
                errorBody = "";
            }
            Logger.logDebug("YoRadar::ForecaWebClient", "getTile: error=" + errorBody);
            return null;
        }
        Request request = fetchTile.request();
        Intrinsics.checkExpressionValueIsNotNull((Object) request, "call.request()");
        return handleTileError(request, response);
    }

    // Reports a rejected request time format; the caller gets an empty tile.
    private final byte[] handleTileError(Request request, Response<ResponseBody> response) throws IOException {
        // The code check repeats the caller's condition so the method holds on its own. The error
        // body is read fully and decoded as UTF-8. Only text containing Invalid date format goes
        // to the remote log and the error reporter. Every path returns a zero-length array, never
        // null, which lets callers tell a 400 apart from other failures.
        ResponseBody errorBody;
        if (response.code() == 400 && (errorBody = response.errorBody()) != null) {
            byte[] bytes = errorBody.bytes();
            Intrinsics.checkExpressionValueIsNotNull((Object) bytes, "bytes");
            String text = decodeString(bytes);
            if (text != null && text.contains("Invalid date format")) {
                Logger.INSTANCE.logRemote("ForecaRetrofitWebClient", "handleTileErrorResponse: url=" + request.url() + ", " + text);
                ErrorReporter.instance.report(new IllegalArgumentException(text));
            }
        }
        return new byte[0];
    }

    /**
     * Returns null if decoding throws; otherwise the bytes decoded as UTF-8.
     */
    private final String decodeString(byte[] bytes) {
        String text;
        try {
            text = new String(bytes, kotlin.text.Charsets.UTF_8);
        } catch (Exception ignored) {
            text = null;
        }
        return text;
    }
}
