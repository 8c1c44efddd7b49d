package yo.lib.gl.ui.weather;

import java.util.Arrays;
import java.util.List;

import yo.lib.model.weather.model.Cwf;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Precipitation;

/**
 * Picks a weather icon as an offset in an icon set (yo.widget.WidgetIconSets): 0-7 the sky by
 * clouds, day then night (clear, fair, partly cloudy, mostly cloudy), 8 overcast, 9-11 rain (light,
 * regular, heavy), 12-13 snow (light, regular or heavy), 14 hail, 15 thunderstorm. Thunderstorm
 * wins over precipitation, precipitation over clouds; unknown clouds show as overcast.
 */
public class WeatherIconPicker {
    private static final List<String> CLOUDS = Arrays.asList(Cwf.CLOUDS_CLEAR, Cwf.CLOUDS_FAIR, Cwf.CLOUDS_PARTLY_CLOUDY, Cwf.CLOUDS_MOSTLY_CLOUDY);

    public int pickForDayTime(MomentWeather weather, boolean isNight) {
        if (weather.sky.thunderstorm.have()) {
            return 15;
        }
        Precipitation precipitation = weather.sky.precipitation;
        String intensity = precipitation.intensity;
        if (precipitation.isRain()) {
            return Cwf.INTENSITY_LIGHT.equals(intensity) ? 9 : Cwf.INTENSITY_HEAVY.equals(intensity) ? 11 : 10;
        }
        if (precipitation.isSnow()) {
            return Cwf.INTENSITY_LIGHT.equals(intensity) ? 12 : 13;
        }
        if (precipitation.isHail()) {
            return 14;
        }
        int clouds = CLOUDS.indexOf(weather.sky.clouds.getValue());
        return clouds == -1 ? 8 : clouds * 2 + (isNight ? 1 : 0);
    }
}
