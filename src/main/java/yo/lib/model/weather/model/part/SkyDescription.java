/*
 * Sky description string that also carries a no-translate flag. The flag is stored in JSON under
 * "no_translate" and copied by setContent, and it is false after clear and whenever the JSON
 * object is null.
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.util.StringUtil;

import yo.lib.model.yodata.YoString;

public final class SkyDescription
  extends YoString
{
  private boolean isNoTranslate;
  
  @Override
  public void clear()
  {
    super.clear();
    this.isNoTranslate = false;
  }
  
  public final boolean isNoTranslate()
  {
    return this.isNoTranslate;
  }
  
  @Override
  public void reflectJson(JSONObject json)
  {
    super.reflectJson(json);
    // The flag is read as a string and parsed with StringUtil.parseBoolean, while toJson writes it
    // back with putBoolean.
    this.isNoTranslate = json != null && StringUtil.parseBoolean(JsonUtil.getString(json, "no_translate"));
  }
  
  public final void setContent(SkyDescription d)
  {
    super.setString((YoString)d);
    this.isNoTranslate = d.isNoTranslate;
  }
  
  public final void setNoTranslate(boolean isNoTranslate)
  {
    this.isNoTranslate = isNoTranslate;
  }
  
  @Override
  public JSONObject toJson()
  {
    JSONObject json = super.toJson();
    JsonUtil.putBoolean(json, "no_translate", this.isNoTranslate);
    return json;
  }
  
  @Override
  public String toString()
  {
    StringBuilder b = new StringBuilder(super.toString());
    // Appends the flag after a space, for example the base text followed by " true".
    b.append(' ').append(this.isNoTranslate);
    return b.toString();
  }
}
