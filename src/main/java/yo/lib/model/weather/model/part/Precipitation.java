/*
 * Precipitation for one weather moment: mode, probability, intensity, rate, daily total and nested
 * snow data. All of these round-trip through the JSON keys "mode", "probability", "intensity",
 * "rate", "daily_total" and "snow". The mode string drives the predicates, and NaN marks an unset
 * float, as set by clear and skipped by toString.
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.util.GeneralUtil;

import yo.lib.model.yodata.YoDataEntity;

public final class Precipitation
  extends YoDataEntity
{
  public String intensity;
  public String mode;
  private float dailyTotal;
  public float probability;
  public float rate;
  public Snow snow = new Snow();
  
  @Override
  public void clear()
  {
    super.clear();
    this.mode = null;
    this.probability = Float.NaN;
    this.intensity = null;
    this.rate = Float.NaN;
    this.dailyTotal = Float.NaN;
    this.snow.clear();
  }
  
  /**
   * Example: mode "fog" counts for have but not for isPrecipitation, while mode null or "no"
   * counts for neither.
   */
  public final boolean have()
  {
    return (this.mode != null) && (!GeneralUtil.equalsNullSafe(this.mode, "no"));
  }
  
  public final boolean isHail()
  {
    return GeneralUtil.equalsNullSafe(this.mode, "hail");
  }
  
  public final boolean isPrecipitation()
  {
    return (isRain()) || (isSnow()) || (isHail());
  }
  
  public final boolean isRain()
  {
    return GeneralUtil.equalsNullSafe(this.mode, "rain");
  }
  
  public final boolean isSnow()
  {
    return GeneralUtil.equalsNullSafe(this.mode, "snow");
  }
  
  @Override
  public void reflectJson(JSONObject json)
  {
    super.reflectJson(json);
    this.mode = json != null ? JsonUtil.getString(json, "mode") : null;
    this.probability = JsonUtil.getFloat(json, "probability");
    this.intensity = json != null ? JsonUtil.getString(json, "intensity") : null;
    this.rate = JsonUtil.getFloat(json, "rate");
    this.dailyTotal = JsonUtil.getFloat(json, "daily_total");
    this.snow.reflectJson(JsonUtil.getJsonObject(json, "snow", false));
  }
  
  public final void setContent(Precipitation p)
  {
    super.setDataEntity((YoDataEntity)p);
    this.mode = p.mode;
    this.probability = p.probability;
    this.intensity = p.intensity;
    this.rate = p.rate;
    this.dailyTotal = p.dailyTotal;
    // The snow content is copied into this object's own Snow instance, so p's child is not shared.
    this.snow.setContent(p.snow);
  }
  
  @Override
  public JSONObject toJson()
  {
    JSONObject json = super.toJson();
    JsonUtil.putString(json, "mode", this.mode);
    JsonUtil.putDouble(json, "probability", this.probability);
    JsonUtil.putString(json, "intensity", this.intensity);
    JsonUtil.putDouble(json, "rate", this.rate);
    JsonUtil.putDouble(json, "daily_total", this.dailyTotal);
    JsonUtil.putJson(json, "snow", this.snow.toJson());
    return json;
  }
  
  @Override
  public String toString()
  {
    StringBuilder lines = new StringBuilder();
    // mode is always printed, even when null. The other fields appear only when set, and snow only
    // when isProvided reports it.
    lines.append("mode  ").append(this.mode).append("\n");
    if (!Float.isNaN(this.probability)) {
      lines.append("probability  ").append(this.probability).append("\n");
    }
    if (this.intensity != null) {
      lines.append("intensity  ").append(this.intensity).append("\n");
    }
    if (!Float.isNaN(this.rate)) {
      lines.append("rate  ").append(this.rate).append("\n");
    }
    if (!Float.isNaN(this.dailyTotal)) {
      lines.append("dailyTotal  ").append(this.dailyTotal).append("\n");
    }
    if (this.snow.isProvided()) {
      lines.append("snow  ").append(this.snow.toString());
    }
    return lines.toString();
  }
}
