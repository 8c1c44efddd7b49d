package yo.lib.model.location.climate

/**
 * When the seasons of a place begin, as the server writes it: "03.10 spring/06.01 summer/...",
 * each entry a day.month and the season that starts on it.
 */
class SeasonMap(private val text: String) {
    fun copy(): SeasonMap = SeasonMap(text)

    override fun toString(): String = text
}
