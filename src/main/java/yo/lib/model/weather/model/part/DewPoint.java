/*
 * Derives a dew point from the temperature and humidity numbers it holds references to. validate
 * recomputes it from their current values. If either input has an error, the error stays
 * "notProvided"; otherwise validate stores the value and takes the temperature's source.
 */
package yo.lib.model.weather.model.part;

import yo.lib.model.yodata.YoNumber;

public final class DewPoint
  extends YoNumber
{
  private final YoNumber myHumidity;
  private final YoNumber myTemperature;
  
  public DewPoint(YoNumber temperature, YoNumber humidity)
  {
    this.myTemperature = temperature;
    this.myHumidity = humidity;
  }
  
  // Dew point from the temperature and the relative humidity given as a fraction
  private final float computeDewPoint(float temperature, float humidity)
  {
    float a = (float)17.271;
    float b = (float)237.7;
    // Magnus formula. Example: T=20 and humidity 0.5 give gamma ≈ 1.340 − 0.693 ≈ 0.65, so the dew
    // point is 237.7·0.65/(17.271−0.65) ≈ 9.3.
    float gamma = (float)(a * temperature / (temperature + b) + Math.log(humidity));
    return b * gamma / (a - gamma);
  }
  
  public final void validate()
  {
    this.error = "notProvided";
    if (this.myTemperature.error != null) {
      return;
    }
    if (this.myHumidity.error != null) {
      return;
    }
    setValue(computeDewPoint(this.myTemperature.getValue(), this.myHumidity.getValue()));
    this.error = null;
    this.source = this.myTemperature.source;
  }
}
