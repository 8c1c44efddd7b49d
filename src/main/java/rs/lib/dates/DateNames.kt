/*
 * Supplies localized month and day names, built lazily from LocaleStrings lookups of fixed English
 * keys, and formats a day of the month with its two-letter day name. Every public getter calls
 * ensureInitialized, which fills all five lists at once in an order where later lists are cut from
 * earlier ones. reset only re-arms the flag, and the getters return the shared mutable lists
 * themselves, not copies.
 */
package rs.lib.dates

import java.util.Calendar
import rs.lib.core.BuildFlags
import rs.lib.time.IsoDateParser

object DateNames {
    lateinit public var ourShortDayNames: MutableList<String>
    lateinit public var ourLongDayNames: MutableList<String>
    private lateinit var ourShortMonthNames: MutableList<String>
    private lateinit var ourLongMonthNames: MutableList<String>
    private lateinit var ourTwoLetterDayNames: MutableList<String>
    /**
     * True until the lists are built, and set true again by reset; it is cleared before building,
     * so the getLongMonthNames call inside initShortMonthNames returns at once instead of starting
     * over.
     */
    private var needsInit = true

    // full day names, indexed by Calendar.DAY_OF_WEEK - 1
    private val dayNameKeys = arrayOf(
        "Sunday",
        "Monday",
        "Tuesday",
        "Wednesday",
        "Thursday",
        "Friday",
        "Saturday")

    // full month names
    private val monthNameKeys = arrayOf(
        "January",
        "February",
        "March",
        "April",
        "May",
        "June",
        "July",
        "August",
        "September",
        "October",
        "November",
        "December")

    // 2 letter day names Su, Mo, Tu ...
    private val twoLetterNameKeys = arrayOf(
        "Su",
        "Mo",
        "Tu",
        "We",
        "Th",
        "Fr",
        "Sa")

    // day of month with two letter day name, day of month first for Japanese
    @JvmStatic
    fun formatDate(millis: Long, language: String?): String {
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one indexes the
        // Sunday-first lists; for the fifth of a month falling on a Monday named "Mo", "ja" gives
        // "5 Mo" and any other language, null included, gives "Mo 5".
        val c = IsoDateParser.getCalendar()
        c.setMillis(millis)
        val dateText = "" + c.getField(Calendar.DAY_OF_MONTH)
        if (language == "ja") {
            return dateText + " " + getTwoLetterDayNames().get(c.getField(Calendar.DAY_OF_WEEK) - 1)
        } else {
            return getTwoLetterDayNames().get(c.getField(Calendar.DAY_OF_WEEK) - 1) + " " + dateText
        }
    }

    // returns list of localized long month names for example ourLongMonthNames.get(Calendar.JANUARY)
    @JvmStatic
    @Synchronized
    public fun getLongMonthNames(): MutableList<String> {
        ensureInitialized()
        return ourLongMonthNames!!
    }

    private fun ensureInitialized() {
        if (needsInit == false) return
        needsInit = false
        // Long month names must be built before short ones, and long day names before short day
        // names before two-letter names, because each later list is derived from the earlier one.
        initLongMonthNames()
        initShortMonthNames()
        initLongDayNames()
        initShortDayNames()
        initTwoLetterDayNames()
    }

    // Calendar.MONTH is starting from 0
    private fun initShortMonthNames() {
        ourShortMonthNames = java.util.ArrayList()
        val longNames = getLongMonthNames()
        for (name in longNames) {
            var shortName = name
            // Names of three letters or fewer are kept whole, so "May" stays "May" while
            // "September" becomes "Sep".
            if (name.length > 3) {
                shortName = name.substring(0, 3)
            }
            ourShortMonthNames.add(shortName)
        }
        if (ourShortMonthNames!!.size == 0) {
            throw java.lang.RuntimeException("ourShortMonthNames.size() is 0, ourLongMonthNames.size()=" + longNames.size + ", locale=" + LocaleStrings.getLocale())
        }
    }

    private fun initLongMonthNames() {
        ourLongMonthNames = java.util.ArrayList()
        for (name in monthNameKeys) {
            val longName: String = LocaleStrings.get(name)
            ourLongMonthNames.add(longName)
        }
    }

    private fun initLongDayNames() {
        ourLongDayNames = java.util.ArrayList()
        for (name in dayNameKeys) {
            val longName: String = LocaleStrings.get(name)
            ourLongDayNames.add(longName)
        }
    }

    private fun initShortDayNames() {
        ourShortDayNames = java.util.ArrayList()
        for (name in ourLongDayNames) {
            val shortName = name.take(3)
            ourShortDayNames.add(shortName)
        }
    }

    // missing two letter names fall back to the first two letters of the short day name
    private fun initTwoLetterDayNames() {
        ourTwoLetterDayNames = java.util.ArrayList()
        for (name in twoLetterNameKeys) {
            var twoLetterName = LocaleStrings.get(name)
            // An absent translation becomes the empty string, which the loop below treats as
            // missing.
            if (twoLetterName == null) twoLetterName = ""
            ourTwoLetterDayNames.add(twoLetterName)
        }
        val size = ourShortDayNames.size
        // Both lists hold seven Sunday-first entries, so index i pairs the same day; if "Tu"
        // resolves to empty and the short name is "Tue", the entry becomes "Tu".
        for (i in 0..size - 1) {
            val shortName = ourShortDayNames.get(i)
            if (ourTwoLetterDayNames.get(i) == "") {
                ourTwoLetterDayNames.set(i, shortName.substring(0, 2))
            }
        }
    }

    @JvmStatic
    @Synchronized
    public fun getShortMonthNames(): MutableList<String> {
        ensureInitialized()
        return ourShortMonthNames!!
    }

    @JvmStatic
    @Synchronized
    public fun getLongDayNames(): MutableList<String> {
        ensureInitialized()
        return ourLongDayNames!!
    }

    @JvmStatic
    @Synchronized
    public fun getShortDayNames(): MutableList<String> {
        ensureInitialized()
        return ourShortDayNames!!
    }

    @JvmStatic
    @Synchronized
    public fun getTwoLetterDayNames(): MutableList<String> {
        // In debug builds this throws before any list is built when LocaleStrings reports no
        // locale set.
        if (BuildFlags.debug && !LocaleStrings.isSet()) {
            throw RuntimeException("RsLocale is not set")
        }
        ensureInitialized()
        return ourTwoLetterDayNames!!
    }

    @JvmStatic
    @Synchronized
    public fun reset() {
        // The old lists stay in place until the next getter rebuilds them, so references obtained
        // earlier keep the old names.
        needsInit = true
    }
}
