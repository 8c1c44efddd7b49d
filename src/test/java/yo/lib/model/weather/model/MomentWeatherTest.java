/*
 * Checks what MomentWeather derives from parsed JSON: feels-like temperature, dew point,
 * visibility and the overcast state. It also checks that writeJson output reads back, how Cwf
 * picks an interval, and how SkyDescriptionLocale maps descriptions. Weathers are built by reading
 * JSON and then calling apply; intervals only read a sky object into their weather.
 */
package yo.lib.model.weather.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.SkyDescriptionLocale;

@RunWith(RobolectricTestRunner.class)
public class MomentWeatherTest {
    private static MomentWeather weather(String json) throws Exception {
        MomentWeather weather = new MomentWeather();
        weather.readJson(new JSONObject(json));
        // The derived values checked below are all read after this step.
        weather.apply();
        return weather;
    }

    private static WeatherInterval interval(String sky) throws Exception {
        WeatherInterval interval = new WeatherInterval();
        // Wraps the given sky object as the sky field of the interval's weather; apply is not
        // called.
        interval.getWeather().readJson(new JSONObject("{sky: " + sky + "}"));
        return interval;
    }

    @Test
    public void feelsLikeDewPointAndVisibilityAreDerivedFromTheParts() throws Exception {
        MomentWeather cold = weather("{temperature: {value: '-5'}, wind: {speed: {value: '10'}}, sky: {clouds: {value: 'mostlyCloudy'}}}");
        // Cold and windy: -5 with wind 10 feels like about -13.68, and a mostly cloudy sky gives
        // 4500 m visibility.
        assertEquals(-13.68, cold.feelsLikeTemperature.getValue(), 0.01);
        assertEquals(4500, cold.visibility.getDistance(), 0);
        MomentWeather hot = weather("{have: true, temperature: {value: '30'}, humidity: {value: '0.7'}, sky: {precipitation: {mode: 'rain', intensity: 'heavy'}}}");
        // Hot and humid: 30 at 0.7 humidity feels like about 35.04, and heavy rain cuts visibility
        // to 1000 m.
        assertEquals(35.04, hot.feelsLikeTemperature.getValue(), 0.01);
        assertEquals(1000, hot.visibility.getDistance(), 0);
        MomentWeather mild = weather("{temperature: {value: '15'}, humidity: {value: '0.5'}, sky: {mist: {type: 'fog'}}}");
        // At 15 with 0.5 humidity and no wind, the feels-like value equals the temperature. Fog
        // gives 500 m.
        assertEquals(15, mild.feelsLikeTemperature.getValue(), 0);
        assertEquals(4.66, mild.getDewPoint().getValue(), 0.01);
        assertEquals(500, mild.visibility.getDistance(), 0);
        MomentWeather clear = weather("{sky: {clouds: {value: 'clear'}}, visibility: {value: '12000'}}");
        // A visibility given in the JSON is kept as it is.
        assertEquals(12000, clear.visibility.getDistance(), 0);

        // a thunderstorm makes the sky overcast; the transition phase runs towards the next clouds
        MomentWeather storm = weather("{sky: {clouds: {value: 'fair'}, thunderstorm: {}}}");
        assertTrue(storm.sky.isOvercast());
        assertEquals(1, storm.sky.getOvercastTransitionPhase(), 0);
        storm.sky.cloudsNext.setValue("clear");
        storm.sky.setCloudsTransitionPhase(0.3f);
        // A clouds phase of 0.3 towards clear leaves the overcast phase at 1 − 0.3 = 0.7.
        assertEquals(0.7, storm.sky.getOvercastTransitionPhase(), 0.001);

        // what writeJson writes reads back as the same weather
        JSONObject json = new JSONObject();
        hot.writeJson(json);
        MomentWeather read = weather(json.toString());
        // have came from the hot input, and the feels-like value survives the round trip.
        assertTrue(read.have);
        assertEquals(35.04, read.feelsLikeTemperature.getValue(), 0.01);
    }

    @Test
    public void cwfPicksTheMostSignificantInterval() throws Exception {
        WeatherInterval lightRain = interval("{precipitation: {mode: 'rain', intensity: 'light'}}");
        WeatherInterval heavyRain = interval("{precipitation: {mode: 'rain', intensity: 'heavy'}}");
        WeatherInterval snow = interval("{precipitation: {mode: 'snow', intensity: 'heavy'}}");
        WeatherInterval thunder = interval("{thunderstorm: {have: true}}");
        // assertSame checks the very instance. Heavy rain beats heavy snow and light rain,
        // whatever their order in the list.
        assertSame(heavyRain, Cwf.pickWeatherIntervalByPriorityAndIntensity(Arrays.asList(snow, lightRain, heavyRain)));
        // A thunderstorm outranks even heavy rain.
        assertSame(thunder, Cwf.pickWeatherIntervalByPriorityAndIntensity(Arrays.asList(heavyRain, thunder, lightRain)));
    }

    @Test
    public void skyDescriptionsAreTranslatedTokenByToken() {
        // Tokens map one by one, here a plural to its singular, and the comma-separated part is
        // kept.
        assertEquals("Light Shower, Fog In Vicinity", SkyDescriptionLocale.get("Light Showers, Fog In Vicinity"));
        // The thunderstorm token turns into a trailing And Thunder placed after the other tokens.
        assertEquals("Heavy Freezing Rain And Thunder", SkyDescriptionLocale.get("Heavy Freezing Thunderstorm Rain"));
        // a phenomenon it has no entry for stays as it is
        assertEquals("Squalls", SkyDescriptionLocale.get("Squalls"));
    }
}
