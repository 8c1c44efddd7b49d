package yo.host.ui.location.organizer.weather

/**
 * A location's current weather as the organizer shows it: the temperature text, the weather
 * icon's drawable id and whether the weather is up to date.
 */
class WeatherInfo(val temperature: String, val iconResId: Int, val isUpdated: Boolean)
