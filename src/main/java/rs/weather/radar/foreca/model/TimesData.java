package rs.weather.radar.foreca.model;

import java.util.ArrayList;
import java.util.List;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

/**
 * The times of a layer, {"available": ["yyyy-MM-ddTHH:mm:ssZ", ...], "current": index of now};
 * current is null when the server leaves it out.
 */
public final class TimesData {
    public List<String> available;
    public Integer current;

    public Integer getCurrent() {
        return current;
    }

    static TimesData read(JsonObject json) {
        TimesData data = new TimesData();
        data.available = new ArrayList<>();
        for (JsonElement time : json.getArray("available")) {
            data.available.add(time.getPrimitive().getContent());
        }
        JsonPrimitive current = json.getPrimitiveOrNull("current");
        data.current = current == null ? null : current.getInt();
        return data;
    }
}
