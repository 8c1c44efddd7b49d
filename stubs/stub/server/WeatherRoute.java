package stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the weather server script: "weather?request=current|forecast&location=<id>
 * [&provider=..][&station=..][&...]&output=json&format=2". The weather is computed from the
 * location id and the time of the request: current weather now, and a forecast of eight 3-hour
 * intervals from the current hour. Times are UTC, "yyyy-MM-ddTHH:mm:ss". Other arguments (no_cache,
 * citem, manual, background, ...) do not change the answer.
 * <p>
 * A location id that is not a number gets 404. A provider the server does not know gives a
 * weather error and no updateTime.
 */
public final class WeatherRoute {
    public static final int CURRENT_MAX_AGE_SEC = 600;
    static final int FORECAST_MAX_AGE_SEC = 1800;
    private static final List<String> PROVIDERS = Arrays.asList("metar", "foreca-nowcasting", "foreca", "yrno", "owm", "nws");
    private static final String[] CLOUDS = {"clear", "fair", "partlyCloudy", "mostlyCloudy", "overcast"};
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);

    private WeatherRoute() {
    }

    static void register(LocalServer server) {
        server.route("/weather", WeatherRoute::handle);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = Query.parse(exchange.getRequestURI());
        String request = query.get("request");
        String location = query.get("location");
        if (location == null || !location.matches("\\d+")) {
            LocalServer.sendText(exchange, 404, "text/plain", "unknown location " + location);
            return;
        }
        if (!"current".equals(request) && !"forecast".equals(request)) {
            LocalServer.sendText(exchange, 400, "text/plain", "unknown request " + request);
            return;
        }
        String provider = query.get("provider");
        if (provider == null) {
            provider = "current".equals(request) ? "metar" : "yrno";
        }
        try {
            JSONObject answer = answer(request, Long.parseLong(location), provider, Instant.now().truncatedTo(ChronoUnit.SECONDS));
            LocalServer.sendText(exchange, 200, "application/json", answer.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public static JSONObject answer(String request, long location, String provider, Instant now) throws JSONException {
        boolean current = "current".equals(request);
        JSONObject weather = new JSONObject();
        weather.put("provider", new JSONObject().put("id", provider));
        if (!PROVIDERS.contains(provider)) {
            weather.put("error", new JSONObject().put("id", "provider").put("message", "No weather from " + provider));
        } else {
            weather.put("updateTime", value(TIME.format(now)));
            if (current) {
                moment(weather, location, now);
            } else {
                Instant start = now.truncatedTo(ChronoUnit.HOURS);
                JSONArray intervals = new JSONArray();
                for (int i = 0; i < 8; i++) {
                    Instant time = start.plus(3L * i, ChronoUnit.HOURS);
                    JSONObject interval = moment(new JSONObject().put("start", TIME.format(time)), location, time);
                    if (i == 7) {
                        interval.put("finish", TIME.format(time.plus(3, ChronoUnit.HOURS)));
                    }
                    intervals.put(interval);
                }
                weather.put("intervals", new JSONObject().put("finish", TIME.format(start.plus(24, ChronoUnit.HOURS))).put("interval", intervals));
            }
        }
        return new JSONObject().put("weather", weather)
                .put("httpHeaders", new JSONObject().put("maxAge", current ? CURRENT_MAX_AGE_SEC : FORECAST_MAX_AGE_SEC));
    }

    /**
     * The weather at the location at that time, put into json.
     */
    static JSONObject moment(JSONObject json, long location, Instant time) throws JSONException {
        int hour = time.atZone(ZoneOffset.UTC).getHour();
        int seed = (int) (location % 1000);
        double daily = Math.sin(2 * Math.PI * (hour - 9) / 24);
        String clouds = CLOUDS[(seed + hour / 3) % CLOUDS.length];
        boolean thunder = (seed + hour) % 11 == 0;
        boolean rain = "overcast".equals(clouds) || thunder;
        float windSpeed = seed % 12;
        json.put("have", true);
        json.put("temperature", value(format(seed % 30 - 5 + 5 * daily)));
        json.put("humidity", value(format(0.4 + seed % 50 / 100.0)));
        json.put("pressure", value(format(1000 + seed % 30)));
        json.put("wind", new JSONObject()
                .put("speed", value(format(windSpeed)))
                .put("gusts", new JSONObject().put("speed", windSpeed + 3))
                .put("direction", value(format(seed * 37 % 360))));
        json.put("sky", new JSONObject()
                .put("clouds", value(clouds))
                .put("precipitation", new JSONObject().put("mode", rain ? "rain" : "no").put("intensity", rain ? "regular" : "unknown"))
                .put("thunderstorm", new JSONObject().put("have", thunder)));
        return json;
    }

    private static JSONObject value(String value) throws JSONException {
        return new JSONObject().put("value", value);
    }

    private static String format(double value) {
        return String.valueOf(Math.round(value * 10) / 10.0);
    }
}
