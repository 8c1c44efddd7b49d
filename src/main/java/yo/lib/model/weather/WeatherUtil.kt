package yo.lib.model.weather

import yo.lib.model.weather.model.Cwf

/**
 * Precipitation intensity helpers.
 */
object WeatherUtil {
    private val INTENSITY_ORDER = listOf(Cwf.INTENSITY_UNKNOWN, Cwf.INTENSITY_LIGHT, Cwf.INTENSITY_REGULAR, Cwf.INTENSITY_HEAVY)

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
