/*
 * A numeric wind speed plus a calm flag. When the JSON has "calm" set to true, reading marks the
 * speed calm and sets its value to 0, overriding any number read. toJson writes the flag back
 * under "calm".
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.yodata.YoNumber;

public final class WindSpeed extends YoNumber {
    private static final float SPEED_CALM = 0.0f;
    public static final Companion Companion = new Companion();
    public boolean calm;

    public void clear() {
        super.clear();
        this.calm = false;
    }

    public final void setContent(WindSpeed p) {
        super.setNumber(p);
        this.calm = p.calm;
    }

    public void reflectJson(JSONObject json) {
        super.reflectJson(json);
        // Reset before reading, so a null object or one without "calm" leaves the flag false.
        this.calm = false;
        if (json == null) {
            return;
        }
        if (JsonUtil.readBoolean(json, "calm", false)) {
            this.calm = true;
            setValue(SPEED_CALM);
        }
    }

    public JSONObject toJson() {
        JSONObject jObject = super.toJson();
        JsonUtil.writeBoolean(jObject, "calm", this.calm);
        return jObject;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
