/*
 * Keeps a location's current weather in one reused MomentWeather object: each cached record's
 * content is copied into it and then applied.
 */
package yo.lib.model.location.weather

import yo.lib.model.location.Location
import yo.lib.model.weather.cache.CurrentWeatherRecord
import yo.lib.model.weather.cache.WeatherCacheRecord
import yo.lib.model.weather.model.MomentWeather

/**
 * The current weather of a location.
 */
class CurrentWeather(location: Location) : LocationWeatherPart(location, "current") {
    @JvmField
    val weather = MomentWeather()

    override fun readRecord(record: WeatherCacheRecord) {
        // The cast throws for any record that is not a CurrentWeatherRecord.
        weather.setContent((record as CurrentWeatherRecord).weather)
        weather.apply()
    }

    override fun toString(): String = weather.toString()
}
