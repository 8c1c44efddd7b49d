/*
 * Wraps a single swimming-water temperature number and hands clearing, copying and JSON reading
 * and writing to it. The number is stored under the "swimmingTemperature" key, nested inside the
 * entity's own JSON.
 */
package yo.lib.model.weather.model.part;

public final class Water extends yo.lib.model.yodata.YoDataEntity
{
    public yo.lib.model.yodata.YoNumber swimmingTemperature;

    public Water()
    {
        this.swimmingTemperature = new yo.lib.model.yodata.YoNumber();
    }

    public void clear()
    {
        super.clear();
        this.swimmingTemperature.clear();
    }

    public final void setContent(Water p)
    {
        super.setDataEntity(p);
        this.swimmingTemperature.setNumber(p.swimmingTemperature);
    }

    public void reflectJson(org.json.JSONObject json)
    {
        super.reflectJson(json);
        // The nested object is read from its own key and handed whole to the number's reflectJson.
        org.json.JSONObject jsn = rs.lib.json.JsonUtil.readJsonObject(json, "swimmingTemperature");
        this.swimmingTemperature.reflectJson(jsn);
    }

    public org.json.JSONObject toJson()
    {
        org.json.JSONObject jSONObject = super.toJson();
        rs.lib.json.JsonUtil.writeJson(jSONObject, "swimmingTemperature", this.swimmingTemperature.toJson());
        return jSONObject;
    }

    public java.lang.String toString()
    {
        return "swimmingTemperature  " + this.swimmingTemperature + "\n";
    }
}
