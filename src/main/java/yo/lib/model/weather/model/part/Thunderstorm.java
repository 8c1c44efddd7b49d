/*
 * Records whether a thunderstorm is present, plus an optional rate where NaN means no rate.
 * reflectJson and toJson round-trip both under "have" and "rate", and toString leaves the rate out
 * while it is NaN.
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.yodata.YoDataEntity;

public final class Thunderstorm extends YoDataEntity {
    /**
     * Has no setter; it changes only through clear, setContent and reflectJson.
     */
    private boolean myHave;
    private float rate;

    public Thunderstorm() {
        this.rate = Float.NaN;
    }

    public final float getRate() {
        return this.rate;
    }

    public final void setRate(float rate) {
        this.rate = rate;
    }

    public void clear() {
        super.clear();
        this.myHave = false;
        this.rate = Float.NaN;
    }

    public final void setContent(Thunderstorm p) {
        super.setDataEntity(p);
        this.myHave = p.have();
        this.rate = p.rate;
    }

    public void reflectJson(JSONObject json) {
        super.reflectJson(json);
        // A null object leaves myHave false, while a non-null object without a "have" key counts
        // as a thunderstorm because the default passed is true.
        this.myHave = false;
        if (json != null) {
            this.myHave = JsonUtil.readBoolean(json, "have", true);
        }
        this.rate = JsonUtil.readFloat(json, "rate");
    }

    public JSONObject toJson() {
        JSONObject jObject = super.toJson();
        JsonUtil.writeBoolean(jObject, "have", this.myHave);
        JsonUtil.writeDouble(jObject, "rate", (double) this.rate);
        return jObject;
    }

    public final boolean have() {
        return this.myHave;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("have=");
        sb.append(have());
        if (!Float.isNaN(this.rate)) {
            sb.append(", rate=");
            sb.append(this.rate);
        }
        return sb.toString();
    }
}
