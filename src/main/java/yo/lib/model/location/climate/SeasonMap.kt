package yo.lib.model.location.climate

/**
 * When the seasons of a place begin, as the server writes it: "03.10 spring/06.01 summer/...",
 * each entry a month.day and the season that starts on it.
 */
class SeasonMap(private val text: String) {
    fun copy(): SeasonMap = SeasonMap(text)

    /**
     * The season on this day of the year (month 1..12): the one of the latest entry on or before
     * it, or of the year's last entry before the first one.
     */
    fun findSeasonId(month: Int, day: Int): String? {
        var result: String? = null
        var last: String? = null
        for (entry in text.split("/")) {
            val parts = entry.trim().split(" ")
            if (parts.size != 2) continue
            val date = parts[0].split(".")
            last = parts[1]
            if (date[0].toInt() * 100 + date[1].toInt() <= month * 100 + day) result = parts[1]
        }
        return result ?: last
    }

    override fun toString(): String = text

    companion object {
        const val SEASON_SPRING = "spring"
        const val SEASON_SUMMER = "summer"
        const val SEASON_AUTUMN = "autumn"
        const val SEASON_WINTER = "winter"

        @JvmField
        val SEASONS = listOf(SEASON_SPRING, SEASON_SUMMER, SEASON_AUTUMN, SEASON_WINTER)
    }
}
