package yo.lib.model.location

/**
 * Country facts by geonames country id.
 */
object LocationConstants {
    /**
     * Where traffic keeps to the left: the United Kingdom, Ireland, Japan, India, Australia, New
     * Zealand and South Africa.
     */
    @JvmField
    val LEFT_HAND_TRAFFIC_COUNTRIES = arrayOf("2635167", "2963597", "1861060", "1269750", "2077456", "2186224", "953987")

    /**
     * Where the weekend is Friday and Saturday: Saudi Arabia, the United Arab Emirates, Qatar,
     * Kuwait, Egypt and Israel.
     */
    @JvmField
    val FRI_SAT_WEEKEND_COUNTRIES_SET = setOf("102358", "290557", "289688", "285570", "357994", "294640")

    @JvmField
    val geonameIdToCountryCode = mapOf(
        "6252001" to "us", "6251999" to "ca", "2017370" to "ru", "690791" to "ua", "630336" to "by",
        "1522867" to "kz", "2635167" to "gb", "2963597" to "ie", "1861060" to "jp", "1269750" to "in",
        "2077456" to "au", "2186224" to "nz", "953987" to "za", "2921044" to "de", "3017382" to "fr")
}
