package rs.weather.radar.foreca.model;

import kotlinx.serialization.json.JsonObject;

/**
 * One layer of the radar server, {"id": layer id, "times": times, "extent": extent}; times and
 * extent are null when the server leaves them out.
 */
public final class ImageData {
    public int id;
    public TimesData times;
    public ExtentData extent;

    static ImageData read(JsonObject json) {
        ImageData data = new ImageData();
        data.id = json.getPrimitive("id").getInt();
        JsonObject times = json.getObjectOrNull("times");
        if (times != null) {
            data.times = TimesData.read(times);
        }
        JsonObject extent = json.getObjectOrNull("extent");
        if (extent != null) {
            data.extent = ExtentData.read(extent);
        }
        return data;
    }
}
