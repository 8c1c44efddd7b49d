/*
 * Maps named sun and moon events to the sine of their altitude angle; the table is filled on the
 * first getSineValue call and cached in sineByEvent, and an unknown event id throws.
 */
package rs.lib.l.astro

import java.util.HashMap

object TwilightAngles {

    private var initialized = false

    // sine of the altitude angle for each event id
    private val sineByEvent = HashMap<String, Double>()

    private fun initSines() {
        // altitude angles in degrees
        val angleByEvent: MutableMap<String, Double> = HashMap<String, Double>()
        angleByEvent.put("sunRiseSet", -50.0 / 60.0)
        angleByEvent.put("moonRiseSet", 8.0 / 60.0)
        angleByEvent.put("civilianTwilight", -6.0)
        angleByEvent.put("nauticalTwilight", -12.0)
        angleByEvent.put("humanDark", 2.0)
        angleByEvent.put("astronomicalTwilight", -18.0)
        for (eventId in angleByEvent.keys) {
            val angle = angleByEvent[eventId] as Double
            // Angles are in degrees, so civilianTwilight at -6 gives a sine of about -0.1045, and
            // sunRiseSet at -50/60 is about -0.833 degrees.
            val radians = AngleUtil.toRadians(angle)
            val sine = Math.sin(radians)
            sineByEvent.put(eventId, sine)
        }
    }

    @JvmStatic
    public fun getSineValue(eventId: String): Double {
        if (!initialized) {
            initSines()
            initialized = true
        }
        val value = sineByEvent[eventId] ?: throw RuntimeException("value is null, eventId=" + eventId)
        return value
    }
}
