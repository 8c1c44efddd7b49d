/*
 * Mutable record of an observation's source, availability, expiry flag, update time and error.
 * clear resets every field, and clone builds a new instance field by field.
 */
package yo.lib.model.weather.model;

import rs.lib.WeatherError;

public final class MomentWeatherOriginal
  implements Cloneable
{
  public WeatherError error;
  public boolean expired;
  public boolean have;
  public String source;
  public long updateTime;
  
  public final void clear()
  {
    this.source = null;
    this.have = false;
    this.expired = false;
    this.updateTime = 0L;
    this.error = null;
  }
  
  @Override
  public Object clone()
  {
    MomentWeatherOriginal original = new MomentWeatherOriginal();
    original.source = this.source;
    original.have = this.have;
    original.expired = this.expired;
    original.updateTime = this.updateTime;
    // The error reference is shared with the copy, not duplicated.
    original.error = this.error;
    return original;
  }
}
