/*
 * Holds string constants for cloud cover, precipitation, intensity and mist, plus default
 * visibility distances, and picks one representative interval from a list. getPriority ranks each
 * interval's weather: thunderstorm 3, rain or hail 2, anything else 1.
 * pickWeatherIntervalByPriorityAndIntensity keeps the earliest interval with the highest rank. A
 * later interval of equal rank replaces it only when the current pick has rain, snow or hail and
 * WeatherUtil.compareIntensity ranks the pick's intensity below the candidate's.
 */
package yo.lib.model.weather.model;

import java.util.List;

import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.WeatherUtil;

public final class Cwf
{
  public static final String CLOUDS_CLEAR = "clear";
  public static final String CLOUDS_FAIR = "fair";
  public static final String CLOUDS_MOSTLY_CLOUDY = "mostlyCloudy";
  public static final String CLOUDS_OVERCAST = "overcast";
  public static final String CLOUDS_PARTLY_CLOUDY = "partlyCloudy";
  public static final int DEFAULT_MOSTLY_CLOUDY_VISIBILITY_M = 4500;
  public static final int DEFAULT_OVERCAST_VISIBILITY_M = 8000;
  public static final String INTENSITY_HEAVY = "heavy";
  public static final String INTENSITY_LIGHT = "light";
  public static final String INTENSITY_REGULAR = "regular";
  public static final String INTENSITY_UNKNOWN = "unknown";
  public static final Cwf INSTANCE = new Cwf();
  public static final String MIST_FOG = "fog";
  public static final String MIST_HAZE = "haze";
  public static final String PRECIP_HAIL = "hail";
  public static final String PRECIP_NO = "no";
  public static final String PRECIP_RAIN = "rain";
  public static final String PRECIP_SNOW = "snow";
  public static final String SOURCE_PWS = "pws";
  public static final int VISIBILITY_UNLIMITED_DISTANCE = 50000;
  
  private Cwf() {}
  
  public static final WeatherInterval pickWeatherIntervalByPriorityAndIntensity(List<WeatherInterval> intervals)
  {
    // An empty list is rejected with IllegalStateException. A single interval is returned without
    // looking at its weather.
    if (intervals.isEmpty()) {
      throw new IllegalStateException("List empty");
    }
    if (intervals.size() == 1) {
      return intervals.get(0);
    }
    // Keeps the interval with the highest priority; on equal priority a more intense precipitation wins
    WeatherInterval picked = null;
    int size = intervals.size();
    for (int i = 0; i < size; i++)
    {
      WeatherInterval candidate = intervals.get(i);
      if (picked != null)
      {
        int pickedPriority = INSTANCE.getPriority(picked.getWeather());
        int candidatePriority = INSTANCE.getPriority(candidate.getWeather());
        boolean isPrecipitation = picked.getWeather().sky.precipitation.isRain()
          || picked.getWeather().sky.precipitation.isSnow()
          || picked.getWeather().sky.precipitation.isHail();
        // Example: [light rain, heavy rain, snow] has priorities 2, 2, 1. Heavy rain replaces
        // light rain here if compareIntensity ranks light below heavy, and snow at priority 1 is
        // skipped, so heavy rain is returned.
        if (candidatePriority == pickedPriority && isPrecipitation
          && WeatherUtil.compareIntensity(picked.getWeather().sky.precipitation.intensity, candidate.getWeather().sky.precipitation.intensity) < 0) {
          picked = candidate;
        }
        // pickedPriority was computed before any intensity swap above. An equal-priority candidate
        // is therefore never taken here, so the earliest interval wins ties unless that swap
        // applied.
        if (candidatePriority <= pickedPriority) {
          continue;
        }
      }
      picked = candidate;
    }
    return picked;
  }
  
  private final int getPriority(MomentWeather weather)
  {
    if (weather.sky.thunderstorm.have()) {
      return 3;
    }
    return getPrecipPriority(weather.sky.precipitation.mode);
  }
  
  public static final int getPrecipPriority(String mode)
  {
    // Snow and every other mode, including null, fall to the lowest priority, 1.
    if ("rain".equals(mode) || "hail".equals(mode)) {
      return 2;
    }
    return 1;
  }
}
