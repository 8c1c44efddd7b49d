package stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the location server: "location?location=<id>|auto&citem=...&output=json" answers
 * {"location": {id, name, path, latitude, longitude, e_time_zone}} for one of the places it knows.
 * "auto" is the place of the caller's IP address, picked from the address; an unknown id gets 404.
 * Each place has one photo landscape, "near-<id>" (LandscapeRoute), under "landscapes".
 */
final class LocationRoute {
    /**
     * id, name, path (country/region/city), latitude, longitude, time zone.
     */
    static final String[][] PLACES = {
            {"2643743", "London", "2635167/6269131/2643743", "51.50853", "-0.12574", "+00:00"},
            {"5128581", "New York City", "6252001/5128638/5128581", "40.71427", "-74.00597", "-05:00"},
            {"2950159", "Berlin", "2921044/2950157/2950159", "52.52437", "13.41053", "+01:00"},
    };

    private LocationRoute() {
    }

    static void register(LocalServer server) {
        server.route("/location", LocationRoute::handle);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = Query.parse(exchange.getRequestURI());
        String id = query.get("location");
        String[] place = null;
        if ("auto".equals(id)) {
            byte[] address = exchange.getRemoteAddress().getAddress().getAddress();
            place = PLACES[Math.floorMod(java.util.Arrays.hashCode(address), PLACES.length)];
        } else {
            for (String[] p : PLACES) {
                if (p[0].equals(id)) place = p;
            }
        }
        if (place == null) {
            LocalServer.sendText(exchange, 404, "text/plain", "unknown location " + id);
            return;
        }
        try {
            JSONObject node = new JSONObject().put("id", place[0]).put("name", place[1]).put("path", place[2])
                    .put("latitude", place[3]).put("longitude", place[4]).put("e_time_zone", place[5])
                    .put("landscapes", new JSONObject().put("l", new JSONObject().put("id", "near-" + place[0]).put("name", place[1]).put("geoname_id", place[0])));
            LocalServer.sendText(exchange, 200, "application/json", new JSONObject().put("location", node).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
