package yo.lib.model.location.weather

import yo.lib.model.location.Location
import yo.lib.model.weather.cache.ForecastWeatherRecord
import yo.lib.model.weather.cache.WeatherCacheRecord

/**
 * The forecast of a location: its intervals, in time order.
 */
class ForecastWeather(location: Location) : LocationWeatherPart(location, "forecast") {
    var intervals: List<WeatherInterval> = ArrayList()
        private set

    override fun readRecord(record: WeatherCacheRecord) {
        intervals = (record as ForecastWeatherRecord).intervals
    }

    /**
     * The intervals that overlap start..end (ms, UTC).
     */
    fun findForecastIntervals(start: Long, end: Long): List<WeatherInterval> = intervals.filter { it.start < end && it.end > start }
}
