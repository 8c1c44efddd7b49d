package yo.lib.model.location

import rs.lib.time.Time

/**
 * The date of Easter Sunday in a year: western (Gregorian computus) or orthodox (Julian computus,
 * given as its Gregorian date).
 */
object EasterDateFinder {
    @JvmStatic
    fun find(year: Int, western: Boolean): Long {
        if (!western) {
            val a = year % 4
            val b = year % 7
            val c = year % 19
            val d = (19 * c + 15) % 30
            val e = (2 * a + 4 * b - d + 34) % 7
            val month = (d + e + 114) / 31
            val day = (d + e + 114) % 31 + 1
            // Julian to Gregorian: 13 days in 1900-2099
            val julianDays = year / 100 - year / 400 - 2
            return Time.makeDate(year, month, day) + julianDays * DAY_MS
        }
        val a = year % 19
        val b = year / 100
        val c = year % 100
        val d = b / 4
        val e = b % 4
        val f = (b + 8) / 25
        val g = (b - f + 1) / 3
        val h = (19 * a + b - d - g + 15) % 30
        val i = c / 4
        val k = c % 4
        val l = (32 + 2 * e + 2 * i - h - k) % 7
        val m = (a + 11 * h + 22 * l) / 451
        val month = (h + l - 7 * m + 114) / 31
        val day = (h + l - 7 * m + 114) % 31 + 1
        return Time.makeDate(year, month, day)
    }

    private const val DAY_MS = 24 * 60 * 60 * 1000L
}
