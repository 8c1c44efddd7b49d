/*
 * Holds a snow level as a float, NaN when cleared. It is copied between instances with setContent
 * and read from and written to JSON under the key "level", next to the base entity data.
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.yodata.YoDataEntity;

public final class Snow extends YoDataEntity {
    public float level;

    public void clear() {
        super.clear();
        this.level = Float.NaN;
    }

    public final void setContent(Snow p) {
        super.setDataEntity(p);
        this.level = p.level;
    }

    public void reflectJson(JSONObject json) {
        super.reflectJson(json);
        this.level = JsonUtil.readFloat(json, "level");
    }

    public JSONObject toJson() {
        JSONObject jObject = super.toJson();
        JsonUtil.writeDouble(jObject, "level", (double) this.level);
        return jObject;
    }

    public String toString() {
        return "level= " + this.level;
    }
}
