package yo.lib.model.location;

import java.util.Collection;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * The LocationInfo of every known location, by normalized id. The server's answers put them here
 * (LocationInfoDownloadTask); the Host saves them with the other location data.
 */
public final class LocationInfoCollection {
    private static final LocationInfoCollection instance = new LocationInfoCollection();

    private final LinkedHashMap<String, LocationInfo> map = new LinkedHashMap<>();

    private LocationInfoCollection() {
    }

    public static LocationInfoCollection geti() {
        return instance;
    }

    /**
     * Null when the id is null or unknown.
     */
    public LocationInfo get(String id) {
        String key = LocationUtil.normalizeId(id);
        return key == null ? null : map.get(key);
    }

    /**
     * An info already kept under the same id takes the new content, and tells its holders of it.
     */
    public LocationInfo put(LocationInfo info) {
        LocationInfo old = map.get(info.getId());
        if (old == null) {
            map.put(info.getId(), info);
            return info;
        }
        old.setContent(info);
        old.requestDelta().all = true;
        old.apply();
        return old;
    }

    public Collection<LocationInfo> getAll() {
        return map.values();
    }

    /**
     * Writes every info under "location" as an array.
     */
    public void writeJson(JSONObject json) {
        JSONArray array = new JSONArray();
        for (LocationInfo info : map.values()) {
            JSONObject node = new JSONObject();
            info.writeJson(node);
            array.put(node);
        }
        JsonUtil.setArray(json, "location", array);
    }

    /**
     * Adds the infos that writeJson wrote; entries that do not read are skipped.
     */
    public void readJson(JSONObject json) {
        JSONArray array = JsonUtil.getJsonArray(json, "location");
        if (array == null) return;
        for (int i = 0; i < array.length(); i++) {
            LocationInfo info = new LocationInfo(null);
            if (info.readJson(array.optJSONObject(i))) {
                put(info);
            }
        }
    }
}
