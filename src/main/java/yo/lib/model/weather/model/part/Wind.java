/*
 * Combines wind speed, gust speed and direction and passes clear, setContent and JSON reading and
 * writing to each. Gusts are written under "gusts" and read from that object's "speed" field as a
 * plain number, falling back to the number's own reflectJson when that field is NaN. toString
 * rounds speeds to whole numbers and skips parts that are not provided or are NaN.
 */
package yo.lib.model.weather.model.part;

import rs.lib.json.JsonUtil;

public final class Wind extends yo.lib.model.yodata.YoDataEntity
{
    public WindSpeed speed;
    public WindSpeed gustsSpeed;
    public WindDirection direction;

    public Wind()
    {
        this.speed = new WindSpeed();
        this.gustsSpeed = new WindSpeed();
        this.direction = new WindDirection();
    }

    public void clear()
    {
        super.clear();
        this.speed.clear();
        this.gustsSpeed.clear();
        this.direction.clear();
    }

    public final void setContent(Wind w)
    {
        this.setDataEntity(w);
        this.speed.setContent(w.speed);
        // Gusts are copied with the plain number copy, so WindSpeed's calm flag is not carried
        // over for them.
        this.gustsSpeed.setNumber((yo.lib.model.yodata.YoNumber)w.gustsSpeed);
        this.direction.setContent(w.direction);
    }

    public void reflectJson(org.json.JSONObject json)
    {
        super.reflectJson(json);
        // A null object returns after the base read and leaves speed, gusts and direction as they
        // were.
        if (json == null)
            return;
        this.speed.reflectJson(JsonUtil.findJsonObject(json, "speed", false));
        // Clearing first means a missing "gusts" object leaves no value from an earlier read.
        this.gustsSpeed.clear();
        org.json.JSONObject gustsJson = JsonUtil.findJsonObject(json, "gusts", false);
        float gustsSpeed;
        if (gustsJson != null)
        {
            gustsSpeed = JsonUtil.readFloat(gustsJson, "speed");
            // A numeric "speed" such as 12.5 is stored directly with the error cleared; otherwise
            // the gusts object itself is parsed as a number entity.
            if (!Float.isNaN(gustsSpeed))
            {
                float gustsSpeed2 = gustsSpeed;
                this.gustsSpeed.setValue(gustsSpeed2);
                this.gustsSpeed.error = null;
            }
            else
            {
                this.gustsSpeed.reflectJson(gustsJson);
            }
        }
        this.direction.reflectJson(JsonUtil.findJsonObject(json, "direction", false));
    }

    public org.json.JSONObject toJson()
    {
        org.json.JSONObject json = super.toJson();
        JsonUtil.writeJson(json, "speed", speed.toJson());
        JsonUtil.writeJson(json, "direction", direction.toJson());
        JsonUtil.writeJson(json, "gusts", gustsSpeed.toJson());
        return json;
    }

    public java.lang.String toString()
    {
        StringBuilder sb = new StringBuilder();
        yo.lib.model.yodata.YoDataEntity yd;
        yd = this.speed;
        if (yd.isProvided())
        {
            sb.append("speed  ");
            // The speed is rounded to a whole number, so 4.6 prints as 5.
            sb.append(kotlin.math.MathKt.roundToInt(this.speed.getValue()));
            sb.append("\n");
        }
        yd = this.gustsSpeed;
        if (yd.isProvided())
        {
            Float v = this.gustsSpeed.getValue();
            if (!Float.isNaN(v.floatValue()))
            {
                sb.append("gustsSpeed  ");
                sb.append(kotlin.math.MathKt.roundToInt(this.gustsSpeed.getValue()));
                sb.append("\n");
            }
        }

        yd = this.direction;
        if (yd.isProvided())
        {
            Float v2 = this.direction.getValue();
            {
                if (!Float.isNaN(v2.floatValue()))
                {
                    sb.append("direction  ");
                    sb.append(this.direction);
                    sb.append("\n");
                }
            }
        }
        java.lang.String str = sb.toString();
        return str;
    }
}
