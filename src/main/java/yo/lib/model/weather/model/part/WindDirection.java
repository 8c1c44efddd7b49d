/*
 * A numeric wind direction plus a variable flag. The flag is copied in setContent, read from the
 * "variable" key (false when missing or when the object is null) and written back by toJson.
 */
package yo.lib.model.weather.model.part;

import rs.lib.json.JsonUtil;

public final class WindDirection extends yo.lib.model.yodata.YoNumber
{
    public boolean variable;

    public void clear()
    {
        super.clear();
        this.variable = false;
    }

    public final void setContent(WindDirection p)
    {
        super.setNumber((yo.lib.model.yodata.YoNumber)p);
        this.variable = p.variable;
    }

    public void reflectJson(org.json.JSONObject json)
    {
        super.reflectJson(json);
        boolean v = false;
        if (json != null)
        {
            v = rs.lib.json.JsonUtil.readBoolean(json, "variable", false);
        }
        this.variable = v;
    }

    public org.json.JSONObject toJson()
    {
        org.json.JSONObject json = super.toJson();
        JsonUtil.writeBoolean(json, "variable", variable);
        return json;
    }
}
