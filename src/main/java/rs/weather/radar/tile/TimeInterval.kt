package rs.weather.radar.tile

/**
 * A span of time in milliseconds, read as whole minutes or whole hours (truncated toward zero).
 */
class TimeInterval(private val millis: Long) {
    val minutes: Long
        get() = millis / 60000L

    val hours: Long
        get() = millis / 3600000L

    companion object {
        fun fromMillis(millis: Long) = TimeInterval(millis)
    }
}
