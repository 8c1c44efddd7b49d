package yo.lib.model.location

/**
 * Location ids. The server's ids are geonames ids, which may come with a "gn:" prefix; the
 * normalized id is the plain number.
 */
object LocationUtil {
    private const val GN_PREFIX = "gn:"

    @JvmStatic
    fun stripGn(id: String): String = id.removePrefix(GN_PREFIX)

    @JvmStatic
    fun normalizeId(id: String?): String? = if (id == null) null else stripGn(id.trim())

    @JvmStatic
    fun normalizeIdNotNull(id: String): String = stripGn(id.trim())
}
