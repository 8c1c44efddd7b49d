/*
 * Pressure number that adds a trend and a sea-level value to the base YoNumber. Both are NaN when
 * unset, and both are carried through clear, JSON (keys "trend" and "valueSea"), setContent and
 * toString along with the base value.
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.yodata.YoNumber;

public final class Pressure
  extends YoNumber
{
  /**
   * Sea-level pressure is private with a getter and setter, while trend is a public field; both
   * start as NaN.
   */
  private float valueSea = Float.NaN;
  public float trend = Float.NaN;
  
  @Override
  public void clear()
  {
    super.clear();
    this.trend = Float.NaN;
    this.valueSea = Float.NaN;
  }
  
  public final float getValueSea()
  {
    return this.valueSea;
  }
  
  @Override
  public void reflectJson(JSONObject json)
  {
    super.reflectJson(json);
    this.trend = JsonUtil.getFloat(json, "trend");
    this.valueSea = JsonUtil.getFloat(json, "valueSea");
  }
  
  public final void setContent(Pressure p)
  {
    super.setNumber((YoNumber)p);
    this.trend = p.trend;
    this.valueSea = p.valueSea;
  }
  
  public final void setValueSea(float valueSea)
  {
    this.valueSea = valueSea;
  }
  
  @Override
  public JSONObject toJson()
  {
    JSONObject json = super.toJson();
    JsonUtil.putDouble(json, "trend", this.trend);
    JsonUtil.putDouble(json, "valueSea", this.valueSea);
    return json;
  }
  
  @Override
  public String toString()
  {
    return super.toString() + ", trend  " + this.trend + ", valueSea=" + this.valueSea;
  }
}
