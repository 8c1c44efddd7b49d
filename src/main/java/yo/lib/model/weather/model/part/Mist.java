/*
 * Data entity holding a mist type string. The type is read from and written to JSON under "type"
 * alongside the base entity's fields, and clear and setContent keep it in step with those fields.
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.yodata.YoDataEntity;

public final class Mist
  extends YoDataEntity
{
  public String type;
  
  @Override
  public void clear()
  {
    super.clear();
    this.type = null;
  }
  
  @Override
  public void reflectJson(JSONObject json)
  {
    super.reflectJson(json);
    // A null JSON object leaves type null without calling JsonUtil.
    this.type = json != null ? JsonUtil.getString(json, "type") : null;
  }
  
  public final void setContent(Mist p)
  {
    super.setDataEntity((YoDataEntity)p);
    this.type = p.type;
  }
  
  @Override
  public JSONObject toJson()
  {
    JSONObject json = super.toJson();
    JsonUtil.putString(json, "type", this.type);
    return json;
  }
  
  @Override
  public String toString()
  {
    return "type=" + this.type;
  }
}
