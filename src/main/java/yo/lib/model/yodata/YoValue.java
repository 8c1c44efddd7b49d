package yo.lib.model.yodata;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * A plain value written under its own key: YoValue("metar", "id") gives {"id": "metar"}.
 */
public final class YoValue {
    private final String value;
    private final String key;

    public YoValue(String value, String key) {
        this.value = value;
        this.key = key;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonUtil.setString(json, key, value);
        return json;
    }
}
