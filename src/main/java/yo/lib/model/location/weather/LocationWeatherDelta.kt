package yo.lib.model.location.weather

/**
 * Which weather of a LocationWeather changed since its last apply().
 */
class LocationWeatherDelta {
    @JvmField
    var current = false
    @JvmField
    var forecast = false
}
