package yo.lib.model.location.weather

import rs.lib.time.Time
import yo.lib.model.weather.model.MomentWeather

/**
 * One forecast interval: the weather from start to end (ms, UTC), and the interval after it.
 */
class WeatherInterval {
    var start: Long = 0
    var end: Long = 0
    var next: WeatherInterval? = null
    var requestId: String? = null
    var updateTime: Long = 0
    val weather = MomentWeather()

    override fun toString(): String = "[" + Time.formatDefault(start) + " - " + Time.formatDefault(end) + "]\n" + weather
}
