package stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the radar tile server, under "radar/" of the local server:
 * <ul>
 * <li>POST authorize/token?user=&password= : {"access_token", "token_type", "expires_in"} for the
 * login USER / PASSWORD, 401 for any other;</li>
 * <li>GET api/v1/capabilities (Authorization: Bearer token): per layer its times
 * ("yyyy-MM-ddTHH:mm:ssZ"), the index of now and its zooms, from the current time: the radar layers
 * 5, 10, 20, 21 every 10 minutes over the last 3 hours, the precipitation forecast 22 every 15
 * minutes from 2 hours before the last radar image to 24 hours after it;</li>
 * <li>GET api/v1/image/tile/{z}/{x}/{y}/{time}/{id} (Authorization: Bearer token): a 256 x 256
 * PNG of the precipitation at that place and time, a field of showers that drifts east with time;
 * a time that does not parse gets 400 "Invalid date format".</li>
 * </ul>
 * A token that the server did not give, or that has expired, gets 401.
 */
public final class RadarRoute {
    public static final String USER = "radar";
    public static final String PASSWORD = "radar-password";
    public static final int[] RADAR_LAYERS = {5, 10, 20, 21};
    public static final int FORECAST_LAYER = 22;
    public static final int MIN_ZOOM = 2;
    public static final int MAX_ZOOM = 8;
    private static final int TILE_SIZE = 256;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

    /**
     * The lifetime of the tokens given from now on, in seconds.
     */
    public static volatile int tokenLifetimeSec = 3600;
    /**
     * How many logins the server has answered.
     */
    public static final AtomicInteger logins = new AtomicInteger();
    /**
     * While set, every tile gets 503, as from a server that is down.
     */
    public static volatile boolean tilesDown;
    /**
     * The tiles asked for, as "z/x/y/time/id", in the order asked.
     */
    public static final List<String> tileRequests = Collections.synchronizedList(new ArrayList<>());
    private static final Map<String, Long> tokenExpiry = new ConcurrentHashMap<>();

    private RadarRoute() {
    }

    static void register(LocalServer server) {
        server.route("/radar/authorize/token", RadarRoute::authorize);
        server.route("/radar/api/v1/capabilities", RadarRoute::capabilities);
        server.route("/radar/api/v1/image/tile/", RadarRoute::tile);
    }

    private static void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = Query.parse(exchange.getRequestURI());
        if (!"POST".equals(exchange.getRequestMethod())) {
            LocalServer.sendText(exchange, 405, "text/plain", "POST only");
            return;
        }
        if (!USER.equals(query.get("user")) || !PASSWORD.equals(query.get("password"))) {
            LocalServer.sendText(exchange, 401, "application/json", "{\"error\":\"invalid_grant\"}");
            return;
        }
        logins.incrementAndGet();
        String token = UUID.randomUUID().toString();
        int lifetime = tokenLifetimeSec;
        tokenExpiry.put(token, System.currentTimeMillis() + lifetime * 1000L);
        try {
            JSONObject answer = new JSONObject().put("access_token", token).put("token_type", "bearer").put("expires_in", lifetime);
            LocalServer.sendText(exchange, 200, "application/json", answer.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static boolean refuseBadToken(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Long expiry = header == null || !header.startsWith("Bearer ") ? null : tokenExpiry.get(header.substring(7));
        if (expiry != null && expiry >= System.currentTimeMillis()) {
            return false;
        }
        LocalServer.sendText(exchange, 401, "text/plain", "Invalid token");
        return true;
    }

    private static void capabilities(HttpExchange exchange) throws IOException {
        if (refuseBadToken(exchange)) {
            return;
        }
        try {
            LocalServer.sendText(exchange, 200, "application/json", capabilities(Instant.now()).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public static JSONObject capabilities(Instant now) throws JSONException {
        JSONArray images = new JSONArray();
        Instant radarNow = floor(now, 10);
        for (int id : RADAR_LAYERS) {
            images.put(image(id, radarNow.minus(3, ChronoUnit.HOURS), radarNow, radarNow, 10));
        }
        Instant forecastNow = floor(radarNow, 15);
        images.put(image(FORECAST_LAYER, forecastNow.minus(2, ChronoUnit.HOURS), forecastNow, forecastNow.plus(24, ChronoUnit.HOURS), 15));
        return new JSONObject().put("images", images);
    }

    private static Instant floor(Instant time, int minutes) {
        long step = minutes * 60L;
        return Instant.ofEpochSecond(Math.floorDiv(time.getEpochSecond(), step) * step);
    }

    private static JSONObject image(int id, Instant first, Instant now, Instant last, int stepMinutes) throws JSONException {
        JSONArray available = new JSONArray();
        int current = 0;
        for (Instant time = first; !time.isAfter(last); time = time.plus(stepMinutes, ChronoUnit.MINUTES)) {
            if (time.equals(now)) {
                current = available.length();
            }
            available.put(TIME.format(time));
        }
        return new JSONObject().put("id", id)
                .put("times", new JSONObject().put("available", available).put("current", current))
                .put("extent", new JSONObject().put("minZoom", MIN_ZOOM).put("maxZoom", MAX_ZOOM));
    }

    private static void tile(HttpExchange exchange) throws IOException {
        if (refuseBadToken(exchange)) {
            return;
        }
        String[] parts = exchange.getRequestURI().getPath().substring("/radar/api/v1/image/tile/".length()).split("/");
        if (parts.length != 5 || !parts[0].matches("\\d+") || !parts[1].matches("\\d+") || !parts[2].matches("\\d+") || !parts[4].matches("\\d+")) {
            LocalServer.sendText(exchange, 404, "text/plain", "No such tile");
            return;
        }
        Instant time;
        try {
            time = Instant.from(TIME.parse(parts[3]));
        } catch (DateTimeParseException e) {
            LocalServer.sendText(exchange, 400, "text/plain", "Invalid date format: " + parts[3]);
            return;
        }
        tileRequests.add(String.join("/", parts));
        if (tilesDown) {
            LocalServer.sendText(exchange, 503, "text/plain", "Down");
            return;
        }
        byte[] png = tile(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), time, Integer.parseInt(parts[4]));
        LocalServer.send(exchange, 200, "image/png", png);
    }

    /**
     * The precipitation over the tile: showers (rain intensity from a sum of waves over longitude
     * and latitude, about 6 degrees apart) that move east by 1 degree an hour; each layer has its
     * own phase. Dry pixels are transparent. StrictMath gives the same image on every machine.
     */
    public static byte[] tile(int zoom, int x, int y, Instant time, int layer) throws IOException {
        BufferedImage image = new BufferedImage(TILE_SIZE, TILE_SIZE, BufferedImage.TYPE_INT_ARGB);
        double world = TILE_SIZE * StrictMath.pow(2, zoom);
        double hours = time.getEpochSecond() / 3600.0;
        for (int py = 0; py < TILE_SIZE; py++) {
            double lat = StrictMath.toDegrees(StrictMath.atan(StrictMath.sinh(Math.PI - 2 * Math.PI * (y * TILE_SIZE + py + 0.5) / world)));
            for (int px = 0; px < TILE_SIZE; px++) {
                double lon = (x * TILE_SIZE + px + 0.5) / world * 360 - 180 - hours;
                double rain = (StrictMath.sin(StrictMath.toRadians(lon * 60 + layer * 40)) + StrictMath.sin(StrictMath.toRadians(lat * 70 - lon * 20))) / 2;
                if (rain > 0.3) {
                    int green = (int) (225 - 200 * Math.min(1, (rain - 0.3) / 0.7));
                    image.setRGB(px, py, 0xFF000000 | (rain > 0.8 ? 0xF56400 : green << 8 | 0x82));
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
