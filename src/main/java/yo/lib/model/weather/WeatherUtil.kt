package yo.lib.model.weather

import rs.lib.TimeSystem
import rs.lib.dates.LocaleStrings
import rs.lib.time.Time
import rs.lib.unit.Units
import yo.lib.model.weather.model.Cwf
import yo.lib.model.weather.model.MomentWeather
import kotlin.math.roundToInt

/**
 * Precipitation intensity helpers, and the texts of a weather's temperature and update time.
 */
object WeatherUtil {
    private val INTENSITY_ORDER = listOf(Cwf.INTENSITY_UNKNOWN, Cwf.INTENSITY_LIGHT, Cwf.INTENSITY_REGULAR, Cwf.INTENSITY_HEAVY)

    /**
     * The temperature in the unit system, rounded, with a degree sign and a "+" above zero:
     * "+12°", "-3°", "0°"; "?" when it is not known.
     */
    @JvmStatic
    fun formatTemperature(weather: MomentWeather, withUnit: Boolean): String {
        val celsius = weather.temperature.value
        if (!weather.have || celsius.isNaN()) return "?"
        val value = Units.getInstance().temperature(celsius).roundToInt()
        val unit = if (!withUnit) "" else if (Units.getInstance().system == Units.US) "F" else "C"
        return (if (value > 0) "+" else "") + value + "°" + unit
    }

    /**
     * How long ago the weather was updated, when the moment shown is now: "Updated just now",
     * "Updated 5 min ago", "Updated 2 h ago". Otherwise the GMT update time as a time of day:
     * "Updated 14:05".
     */
    @JvmStatic
    fun formatUpdateTime(weather: MomentWeather, now: Boolean): String {
        val time = weather.updateTime.value
        val updated = LocaleStrings.get("Updated")
        if (!now) return updated + " " + TimeSystem.getInstance().timeFormat.format(time)
        val minutes = (Time.now() - time) / 60000L
        return when {
            minutes < 1 -> updated + " " + LocaleStrings.get("just now")
            minutes < 60 -> updated + " " + minutes + " " + LocaleStrings.get("min ago")
            else -> updated + " " + minutes / 60 + " " + LocaleStrings.get("h ago")
        }
    }

    /**
     * The intensity of rain falling at this rate: light below 2.5 mm per hour, regular up to
     * 7.6, heavy above.
     */
    @JvmStatic
    fun mapRainRateToIntensity(rateMmHour: Float): String = when {
        rateMmHour < 2.5f -> Cwf.INTENSITY_LIGHT
        rateMmHour <= 7.6f -> Cwf.INTENSITY_REGULAR
        else -> Cwf.INTENSITY_HEAVY
    }

    /**
     * Negative when a is weaker than b, 0 when equal, positive when stronger; null and unknown
     * intensities are the weakest.
     */
    @JvmStatic
    fun compareIntensity(a: String?, b: String?): Int = rank(a) - rank(b)

    private fun rank(intensity: String?): Int = Math.max(0, INTENSITY_ORDER.indexOf(intensity))
}
