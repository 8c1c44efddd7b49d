package rs.lib;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * Reads and writes a WeatherError as JSON: {"id", "message", "detail"}; absent keys read as null.
 */
public final class WeatherErrorJson {
    private WeatherErrorJson() {
    }

    public static WeatherError read(JSONObject json) {
        return new WeatherError(JsonUtil.getString(json, "id"), JsonUtil.getString(json, "message"), JsonUtil.getString(json, "detail"));
    }

    public static void write(WeatherError error, JSONObject json) {
        JsonUtil.setString(json, "id", error.id);
        JsonUtil.setString(json, "message", error.message);
        JsonUtil.setString(json, "detail", error.detail);
    }
}
