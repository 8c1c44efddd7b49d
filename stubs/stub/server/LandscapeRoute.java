package stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the landscape file server: "landscape/<shortId>/landscape.ywlj" answers the
 * manifest of that photo landscape. A short id "<name>-v<n>" gives version n, any other version 1;
 * the name is the short id's name. Other files get 404.
 */
final class LandscapeRoute {
    private LandscapeRoute() {
    }

    static void register(LocalServer server) {
        server.route("/landscape/", LandscapeRoute::handle);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        if (parts.length != 4 || !"landscape.ywlj".equals(parts[3])) {
            LocalServer.sendText(exchange, 404, "text/plain", "no such file");
            return;
        }
        String shortId = parts[2];
        int v = shortId.lastIndexOf("-v");
        int version = v != -1 && shortId.substring(v + 2).matches("\\d+") ? Integer.parseInt(shortId.substring(v + 2)) : 1;
        String name = v != -1 ? shortId.substring(0, v) : shortId;
        try {
            JSONObject view = new JSONObject().put("id", "default").put("width", 1000).put("height", 750).put("horizonLevel", 500);
            JSONObject manifest = new JSONObject().put("name", name).put("type", "picture").put("version", version)
                    .put("views", new JSONArray().put(view));
            LocalServer.sendText(exchange, 200, "application/json", manifest.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
