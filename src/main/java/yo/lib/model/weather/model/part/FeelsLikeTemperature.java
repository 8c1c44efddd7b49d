/*
 * Computes a feels-like temperature from the temperature, humidity and wind inputs, unless a
 * provided custom value overrides it. validate picks the method by temperature: wind chill at 10
 * or below, heat index at 20 or above, and the air temperature itself in between. If an input that
 * method needs has an error, the value stays NaN with error "notProvided". safeValue is set to the
 * raw temperature before any formula runs and to the final value on success.
 */
package yo.lib.model.weather.model.part;

import yo.lib.model.yodata.YoNumber;

public final class FeelsLikeTemperature
  extends YoNumber
{
  private static final float MAX_WIND_CHILL_TEM = 10.0F;
  private static final float MIN_HEAT_INDEX_TEM = 20.0F;
  private static final float MIN_HUMIDITY_PERCENT = 40.0F;
  private static final float MIN_WIND_CHILL_WIND_SPEED_KPH = 4.8F;
  public static final Companion Companion = new Companion();
  private final YoNumber customValue = new YoNumber();
  private final YoNumber myHumidity;
  private final Wind myWind;
  private final YoNumber myTemperature;
  public float safeValue = Float.NaN;
  
  public FeelsLikeTemperature(YoNumber temperature, YoNumber humidity, Wind wind)
  {
    this.myTemperature = temperature;
    this.myHumidity = humidity;
    this.myWind = wind;
  }
  
  private final float computeHeatIndex()
  {
    float temperature = this.myTemperature.getValue();
    float humidity = this.myHumidity.getValue();
    // Humidity arrives as a fraction, so 0.55 becomes 55 percent.
    float humidityPercent = 100 * humidity;
    // Below 20 degrees, or below 40 percent humidity, the air temperature is returned unchanged.
    if (temperature < MIN_HEAT_INDEX_TEM) {
      return temperature;
    }
    if (humidityPercent < MIN_HUMIDITY_PERCENT) {
      return temperature;
    }
    if (temperature < 27)
    {
      // Apparent temperature from the water vapour pressure
      float vapourPressure = (float)(humidity * 6.105D * Math.exp(17.27D * temperature / (237.7D + temperature)));
      // Example: 25 degrees at humidity 0.6 gives a vapour pressure of about 18.9 and a feels-like
      // value of about 25.6.
      return (float)(temperature * 0.567D + vapourPressure * 0.393D + 3.94D);
    }
    // Regression on the temperature in Fahrenheit and the humidity in percent
    double fahrenheit = (float)(temperature * 1.8D + 32.0D);
    double percent = humidityPercent;
    double sum = 2.04901523D * fahrenheit + -42.379D + 10.14333127D * percent - 0.22475541D * fahrenheit * percent
      - Math.pow(10.0D, -3.0D) * 6.83783D * Math.pow(fahrenheit, 2.0D)
      - Math.pow(10.0D, -2.0D) * 5.481717D * Math.pow(percent, 2.0D);
    double squareTerm = Math.pow(10.0D, -3.0D) * 1.22874D * Math.pow(fahrenheit, 2.0D);
    double factor = Math.pow(10.0D, -4.0D) * 8.5282D;
    double heatIndexOffset = (float)(sum + squareTerm * percent + factor * fahrenheit * Math.pow(percent, 2.0D)
      - Math.pow(10.0D, -6.0D) * 1.99D * Math.pow(fahrenheit, 2.0D) * Math.pow(percent, 2.0D)) - 32;
    // From 27 degrees up, the Fahrenheit result is turned back into Celsius by subtracting 32 and
    // dividing by 1.8.
    return (float)(heatIndexOffset / 1.8D);
  }
  
  private final float computeWindChill()
  {
    float temperature = this.myTemperature.getValue();
    float gustsSpeed = this.myWind.gustsSpeed.getValue();
    // wind speed in km/h, gusts preferred
    float speedKph = Math.abs(Float.isNaN(gustsSpeed) ? this.myWind.speed.getValue() : gustsSpeed) / 1000 * 3600;
    if (temperature > MAX_WIND_CHILL_TEM) {
      return temperature;
    }
    // Example: −5 degrees with 5 m/s (18 km/h) gives 18^0.16 ≈ 1.588 and a wind chill of about
    // −11.2. At 4.8 km/h or less, the temperature is returned as is.
    if (!(speedKph <= MIN_WIND_CHILL_WIND_SPEED_KPH))
    {
      double t = temperature;
      double v = speedKph;
      double partial = 0.6215D * t + 13.12D - Math.pow(v, 0.16D) * 11.37D;
      temperature = (float)(partial + t * 0.3965D * Math.pow(v, 0.16D));
    }
    return temperature;
  }
  
  @Override
  public void clear()
  {
    super.clear();
    this.customValue.clear();
  }
  
  public final YoNumber getCustomValue()
  {
    return this.customValue;
  }
  
  public final void setContent(FeelsLikeTemperature p)
  {
    // Copies the base number and the custom value; safeValue is not copied.
    super.setNumber((YoNumber)p);
    this.customValue.setNumber(p.customValue);
  }
  
  public final void validate()
  {
    this.error = "notProvided";
    setValue(Float.NaN);
    // A provided custom value wins outright and brings its own error and source. The formulas and
    // safeValue are then left untouched.
    if (this.customValue.isProvided())
    {
      setValue(this.customValue.getValue());
      this.error = this.customValue.error;
      this.source = this.customValue.source;
      return;
    }
    if (this.myTemperature.error != null) {
      return;
    }
    float value = this.myTemperature.getValue();
    this.safeValue = value;
    if (value <= MAX_WIND_CHILL_TEM)
    {
      // Only the mean speed's error is checked. Gusts may be NaN, and computeWindChill then falls
      // back to the mean speed.
      if (this.myWind.speed.error != null) {
        return;
      }
      value = computeWindChill();
    }
    else if (value >= MIN_HEAT_INDEX_TEM)
    {
      if (this.myHumidity.error != null) {
        return;
      }
      value = computeHeatIndex();
    }
    setValue(value);
    this.safeValue = value;
    this.error = null;
  }
  
  public static final class Companion
  {
    private Companion() {}
  }
}
