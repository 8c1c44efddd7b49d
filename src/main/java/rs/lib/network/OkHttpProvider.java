package rs.lib.network;

import okhttp3.OkHttpClient;

/**
 * The one OkHttp client that the app's HTTP clients share, so they share its connections.
 */
public final class OkHttpProvider {
    public static final OkHttpProvider instance = new OkHttpProvider();
    private final OkHttpClient client = new OkHttpClient();

    private OkHttpProvider() {
    }

    public OkHttpClient getClient() {
        return client;
    }
}
