package rs.weather.radar.foreca.model;

import kotlinx.serialization.json.JsonObject;

/**
 * The zoom levels a layer has tiles for, {"minZoom": z, "maxZoom": z}, both included.
 */
public final class ExtentData {
    public int minZoom;
    public int maxZoom;

    static ExtentData read(JsonObject json) {
        ExtentData data = new ExtentData();
        data.minZoom = json.getPrimitive("minZoom").getInt();
        data.maxZoom = json.getPrimitive("maxZoom").getInt();
        return data;
    }
}
