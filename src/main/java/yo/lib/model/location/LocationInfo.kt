/*
 * Holds one user location by combining server-supplied data (ServerLocationInfo) with user
 * overrides such as name, ICAO, landscape, provider ids and season, and derives calendar and sun
 * facts from it. Setters change fields and flag a pending LocationInfoDelta; a later apply() sends
 * that delta once through onChange, so callers batch several edits and then call apply(). JSON
 * read/write, copy() and setContent() move the same set of fields, with city and station info
 * copied deeply. Most members first run assertThread(), which flushes the thread controller unless
 * the object is sealed or no background controller exists.
 */
package yo.lib.model.location

import org.json.JSONObject
import rs.lib.event.DeltaEvent
import rs.lib.event.ObservableBase
import rs.lib.core.event.Signal
import rs.lib.json.JsonUtil
import rs.lib.core.ErrorReporter
import rs.lib.l.astro.GeoPoint
import rs.lib.l.astro.MoonPhaseCalculator
import rs.lib.core.event.Event
import rs.lib.mp.thread.Dispatcher
import rs.lib.deferrer.Controller
import rs.lib.time.Time
import rs.lib.mp.yoAssert
import rs.lib.util.GeneralUtil
import yo.lib.model.location.climate.SeasonMap
import java.util.Calendar

/**
 * When myServerInfo is null it stays uninitialized until readJson creates it, and isComplete
 * reports false until then.
 */
class LocationInfo(myServerInfo: ServerLocationInfo?) : ObservableBase() {

    private var myName: String? = null
    private var myIcao: String? = null
    private var myIsAutoDetected = false
    private var myLandscapeId: String? = null
    private var myCurrentProviderId: String? = null
    private var myForecastProviderId: String? = null

    private var mySeasonId: String? = null

    private var myStationInfo: StationInfo? = null

    /**
     * Not written by writeJson under its Kotlin name, but readJson and writeJson still carry it
     * under the "demo" key.
     */
    @Transient private var myIsDemo: Boolean = false

    /**
     * Getters that read this before it is set, through the constructor or readJson, throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var myServerInfo: ServerLocationInfo

    /**
     * Filled if it is district only, city it belongs to
     */
    private var myCityInfo: LocationInfo? = null
    private var myIsSealed = false
    /**
     * 0 means not yet computed; getTrafficSide fills in 1 or 2 and keeps that value.
     */
    @Transient private var myTrafficSide: Int = 0
    @JvmField @Transient var onChange = Signal<Event>()
    /**
     * Collects change flags between apply() calls; null means nothing has changed since the last
     * dispatch.
     */
    @Transient private var myDelta: LocationInfoDelta? = null
    private lateinit var myThreadController: Controller

    val serverInfo: ServerLocationInfo
        get() {
            assertThread()
            return myServerInfo
        }

    val isComplete: Boolean
        get() {
            assertThread()
            return ::myServerInfo.isInitialized
        }

    val id: String
        get() {
            assertThread()
            return myServerInfo.id!!
        }

    var isAutoDetected: Boolean
        get() {
            assertThread()
            return myIsAutoDetected
        }
        set(isAutoDetected) {
            assertThread()
            if (myIsAutoDetected == isAutoDetected) return
            myIsAutoDetected = isAutoDetected
        }

    var name: String
        get() {
            assertThread()
            // A user-set name overrides the server name; hasName() tells which one is in use.
            return myName ?: myServerInfo.name
        }
        set(name) {
            assertThread()
            myName = name
            requestDelta().all = true
        }

    val resolvedIcao: String?
        get() {
            assertThread()
            // Differs from icao, which returns only the user override and may be null while this
            // falls back to the server value.
            return myIcao ?: myServerInfo.icao
        }

    var icao: String?
        get() {
            assertThread()
            return myIcao
        }
        set(icao) {
            assertThread()
            myIcao = icao
            requestDelta().all = true
        }

    val path: String
        get() {
            assertThread()
            return myServerInfo.path
        }

    val earthPosition: GeoPoint
        get() {
            assertThread()
            return myServerInfo.earthPosition
        }

    val timeZone: Float
        get() {
            assertThread()
            return myServerInfo.timeZone
        }

    val seasonMap: SeasonMap
        get() {
            assertThread()
            return myServerInfo.seasonMap!!
        }

    var landscapeId: String?
        get() {
            assertThread()
            return myLandscapeId
        }
        set(landscapeId) {
            assertThread()
            // The literal text "null" is reported and ignored, and writeJson throws on the same
            // value, so the setter keeps it out of storage.
            if ("null" == landscapeId) {
                ErrorReporter.report(IllegalStateException("landscape id is null string"))
                return
            }
            if (myLandscapeId == landscapeId) return
            myLandscapeId = landscapeId
            requestDelta().all = true
        }

    /**
     * The lookup order is the user landscape, then for a district the city's landscape (which
     * replaces the district's own), then the server default. Example: a district with landscape
     * "a" whose city has none falls through to the server value, because the city's null overwrote
     * "a".
     */
    fun findLandscapeId(): String? {
        assertThread()
        var landscapeId = myLandscapeId
        if (myServerInfo.isDistrict) {
            landscapeId = requestCityInfo().landscapeId
        }
        if (landscapeId == null) {
            landscapeId = myServerInfo.findLandscapeId()
        }
        return landscapeId
    }

    val time: Long
        get() {
            assertThread()
            val timeZone = myServerInfo.timeZone
            // A NaN time zone yields 0 rather than a shifted current time.
            return if (timeZone.isNaN()) 0L else Time.nowPlusHours(timeZone)
        }

    val isUsa: Boolean
        get() {
            assertThread()
            return GeneralUtil.equalsNullSafe(countryId, "6252001")
        }

    val isCis: Boolean
        get() {
            assertThread()
            val countryId = countryId
            return GeneralUtil.equalsNullSafe(countryId, "2017370")
                    || isUkraine
                    || GeneralUtil.equalsNullSafe(countryId, "630336")
                    || GeneralUtil.equalsNullSafe(countryId, "1522867")
        }

    val isUkraine: Boolean
        get() {
            assertThread()
            return GeneralUtil.equalsNullSafe(countryId, "690791")
        }

    private val isOrthodoxCountry: Boolean
        get() {
            assertThread()
            return isCis || "3194884" == countryId
                    || "6290252" == countryId
        }

    private val independenceDate: Long
        get() {
            assertThread()
            return when {
                "6252001" == countryId -> Time.makeDate(2000, 7, 4)
                "6251999" == countryId -> Time.makeDate(2000, 7, 1)
                "2017370" == countryId -> Time.makeDate(2000, 6, 12)
                else -> 0L
            }
        }

    /**
     * Computed once on first access and cached, so a later path change through setContent does not
     * update it. Example: path "c1/r1/x" gives "c1", and a path without "/" throws.
     */
    val countryId: String by lazy {
        assertThread()
        val index = path.indexOf("/")
        if (index == -1) {
            throw(IllegalStateException("LocationInfo.getCountryId(), country id missing"))
        }
        path.substring(0, index)
    }

    /**
     * For path "c1/r1/x" this gives "r1". When there is no second "/", as in "c1/r1", the problem
     * is reported and the result is null instead of an exception.
     */
    private val regionId: String? by lazy {
        assertThread()
        var start = path.indexOf("/")
        var end = if (start != -1) path.indexOf("/", start + 1) else -1
        var result: String? = null
        if (start == -1 || end == -1) {
            ErrorReporter.report("path", path)
            ErrorReporter.report(IllegalStateException("LocationInfo.getRegionId(), region id missing"))
        }
        else {
            result = path.substring(start+1, end)
        }
        result
    }

    private val sunMoonStateComputer: MoonPhaseCalculator by lazy {
        assertThread()
        MoonPhaseCalculator()
    }

    init {
        // Server info is assigned before setThreadController so that the controller is passed on
        // to it as well.
        if (myServerInfo != null) this.myServerInfo = myServerInfo
        val controller = Dispatcher.backgroundController
        controller?.let { setThreadController(it) }
    }

    fun resolveCityId(): String {
        assertThread()
        return myServerInfo.cityId ?: id
    }

    fun hasName(): Boolean {
        assertThread()
        return myName != null
    }

    /**
     * Empty strings are rejected so that "no provider" is always null; readJson turns stored empty
     * strings into null for the same reason. Only "current" and "forecast" can be stored, and an
     * unchanged value returns before the delta is touched.
     */
    fun setProviderId(requestId: String, providerId: String?) {
        assertThread()
        if (providerId == "") {
            throw IllegalStateException(
                    "LocationInfo.setProviderId(), providerId is empty string, requestId=" + requestId)
        }
        // Any requestId other than "current", "forecast" or "nowcasting" already throws inside
        // getProviderId at this step.
        if (GeneralUtil.equalsNullSafe(getProviderId(requestId), providerId)) {
            return
        }
        when (requestId) {
            "current" -> {
                myCurrentProviderId = providerId
                requestDelta().all = true
                return
            }
            "forecast" -> {
                myForecastProviderId = providerId
                requestDelta().all = true
                return
            }
            else -> throw IllegalStateException("Unexpected providerId=" + providerId)
        }
    }

    fun getProviderId(requestId: String): String? {
        assertThread()
        return when (requestId) {
            "nowcasting" -> "foreca-nowcasting"
            "forecast" -> myForecastProviderId
            "current" -> myCurrentProviderId
            else -> throw IllegalStateException("Unexpected requestId=" + requestId)
        }
    }

    fun getSeasonId(): String? {
        assertThread()
        return mySeasonId
    }

    fun setSeasonId(seasonId: String?) {
        assertThread()
        if (GeneralUtil.equalsNullSafe(mySeasonId, seasonId)) return
        mySeasonId = seasonId
        requestDelta().all = true
    }

    val stationInfo: StationInfo? get() {
        assertThread()
        return myStationInfo
    }

    fun setStationInfo(stationInfo: StationInfo?) {
        assertThread()
        // Compares by reference, so an equal but separate StationInfo still counts as a change.
        if (myStationInfo === stationInfo) return
        myStationInfo = stationInfo
        // Sets the station flag rather than all, so listeners can tell a station change from the
        // other field changes.
        requestDelta().stationInfo = true
    }

    fun getTrafficSide(): Int {
        assertThread()
        if (myTrafficSide != 0) {
            return myTrafficSide
        }
        // Left-hand traffic countries give 1 and all others give 2. The result is cached, since
        // countryId is also cached.
        val countryCode = LocationUtil.stripGn(countryId)
        myTrafficSide = 2
        if (setOf(*LocationConstants.LEFT_HAND_TRAFFIC_COUNTRIES).contains(countryCode)) myTrafficSide = 1
        return myTrafficSide
    }

    var isDemo: Boolean
        get() {
            assertThread()
            return myIsDemo
        }
        set(value) {
            assertThread()
            if (myIsDemo == value) return
            myIsDemo = value
        }

    /**
     * Clears the delta before dispatching, so any change a listener makes during dispatch starts a
     * new delta instead of changing the event being delivered.
     */
    fun apply() {
        assertThread()
        if (myDelta == null) return
        val event = DeltaEvent(Event.defaultType(), myDelta)
        myDelta = null
        onChange.dispatch(event)
    }

    fun requestDelta(): LocationInfoDelta {
        assertThread()
        if (myDelta == null) {
            myDelta = LocationInfoDelta()
        }
        return myDelta as LocationInfoDelta
    }

    /**
     * Copies in place without marking the delta, so listeners learn of it only if the caller
     * requests a delta and applies it. Server info is updated through its own setContent, not
     * replaced.
     */
    fun setContent(ob: LocationInfo) {
        assertThread()
        myName = ob.myName
        myIcao = ob.myIcao

        myIsAutoDetected = ob.myIsAutoDetected

        myLandscapeId = ob.myLandscapeId

        myCurrentProviderId = ob.myCurrentProviderId
        myForecastProviderId = ob.myForecastProviderId

        mySeasonId = ob.mySeasonId

        myIsDemo = ob.myIsDemo

        myServerInfo.setContent(ob.myServerInfo)
        // Resolving the source's city may look it up in LocationInfoCollection and throw if it is
        // missing. The copy keeps this object from sharing the source's city object.
        myCityInfo = if (ob.myServerInfo.isDistrict) ob.requestCityInfo().copy() else null
        myStationInfo = if (ob.myStationInfo != null) ob.myStationInfo!!.copy() else null
    }

    fun copy(): LocationInfo {
        assertThread()
        val serverInfoComplement = myServerInfo.copy()
        val result = LocationInfo(serverInfoComplement)
        result.myName = myName
        result.myIcao = myIcao
        result.myIsAutoDetected = myIsAutoDetected
        result.myLandscapeId = myLandscapeId
        result.myCurrentProviderId = myCurrentProviderId
        result.myForecastProviderId = myForecastProviderId
        result.mySeasonId = mySeasonId
        result.myIsDemo = myIsDemo
        result.myCityInfo = if (myServerInfo.isDistrict) requestCityInfo().copy() else null
        result.myStationInfo = if (myStationInfo != null) myStationInfo!!.copy() else null
        return result
    }

    /**
     * The server object is read first, so when it is missing or invalid the method returns false
     * with the other fields unchanged. On success every field is replaced, with absent keys giving
     * null or false, and the delta is marked but not applied.
     */
    fun readJson(json: JSONObject?): Boolean {
        assertThread()
        if (!::myServerInfo.isInitialized) {
            myServerInfo = ServerLocationInfo()
        }
        val serverInfoJson = JsonUtil.objectOf(json, "server", false) ?: return false
        if (!myServerInfo.readJson(serverInfoJson)) return false

        myIsAutoDetected = JsonUtil.optBoolean(json, "auto", false)

        myName = JsonUtil.optString(json, "name")
        myIcao = JsonUtil.optString(json, "icao")
        myLandscapeId = JsonUtil.optString(json, "landscape")
        myCurrentProviderId = JsonUtil.optString(json, "currentProviderId")
        myForecastProviderId = JsonUtil.optString(json, "forecastProviderId")

        if ("" == myCurrentProviderId) {
            myCurrentProviderId = null
        }
        if ("" == myForecastProviderId) {
            myForecastProviderId = null
        }

        mySeasonId = JsonUtil.optString(json, "seasonId")

        myIsDemo = JsonUtil.optBoolean(json, "demo", false)

        myStationInfo = StationInfo.fromJson(JsonUtil.optObject(json, "station"))

        requestDelta().all = true
        return true
    }

    fun writeJson(json: JSONObject?) {
        assertThread()
        // Passing true presumably creates the "server" child when it is missing, which is why the
        // cast to non-null is made.
        val serverInfoJson = JsonUtil.objectOf(json, "server", true) as JSONObject
        myServerInfo.writeJson(serverInfoJson)
        // The flag is written only when true, so a missing "auto" key reads back as false.
        if (myIsAutoDetected) JsonUtil.putString(json, "auto", "true")
        if (myLandscapeId == "null") {
            throw IllegalStateException("myLandscapeId is null string")
        }
        JsonUtil.putString(json, "name", myName)
        JsonUtil.putString(json, "icao", myIcao)
        JsonUtil.putString(json, "landscape", myLandscapeId)
        JsonUtil.putString(json, "currentProviderId", myCurrentProviderId)
        JsonUtil.putString(json, "forecastProviderId", myForecastProviderId)
        JsonUtil.putString(json, "seasonId", mySeasonId)
        JsonUtil.putBoolean(json, "demo", myIsDemo)
        if (myStationInfo != null) {
            val child = JsonUtil.createObject(json, "station")
            myStationInfo!!.writeJson(child)
        }
    }

    /**
     * For a district the title is the city's name and the district's own name becomes the
     * subtitle. Example: district "D" in city "C" gives "C, D", while a non-district "X" gives
     * "X".
     */
    fun formatTitle(): String {
        assertThread()
        val name = name
        return if (myServerInfo.isDistrict) requestCityInfo().name else name
    }

    fun formatTitleWithSubtitle(): String {
        assertThread()
        val title = formatTitle()
        val subtitle = formatSubtitle()
        return if (subtitle != null) title + ", " + subtitle else title
    }

    fun formatSubtitle(): String? {
        assertThread()
        return if (!myServerInfo.isDistrict) null else name
    }

    override fun toString(): String {
        assertThread()
        val json = JSONObject()
        writeJson(json)
        // Drops the server landscape list from this debug text to keep it short.
        JsonUtil.putString(JsonUtil.optObject(json, "server"), "landscapes", null)
        var result = JsonUtil.toJsonString(json)
        result += "\nresolvedLandscapeId=" + findLandscapeId()
        result += "\nisDistrict()=" + myServerInfo.isDistrict
        result += "\ncityId=" + LocationUtil.normalizeId(myServerInfo.cityId)
        return result
    }

    /**
     * Countries in the Friday/Saturday set use that weekend, and every other country uses
     * Saturday/Sunday.
     */
    fun isWeekend(time: Long): Boolean {
        assertThread()
        val dayOfWeek = Time.dayOfWeekOf(time)
        if (LocationConstants.FRI_SAT_WEEKEND_COUNTRIES_SET.contains(countryId)) {
            return dayOfWeek == Calendar.FRIDAY || dayOfWeek == Calendar.SATURDAY
        } else {
            return dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY
        }
    }

    /**
     * Each code matches a fixed window: Halloween is October 29 through November 1, Valentine is
     * February 12–14 and Fool Day is April 1. Independence Day is checked only where
     * independenceDate is non-zero. An unknown code returns false.
     */
    fun isNotableDate(time: Long, code: Int): Boolean {
        assertThread()
        val dayOfMonth = Time.dayOfMonthOf(time)
        val month = Time.monthOf(time)
        when (code) {
            HALLOWEEN -> {
                if (month == Calendar.OCTOBER && dayOfMonth >= 29 || month == Calendar.NOVEMBER && dayOfMonth == 1) return true
            }
            VALENTINE -> {
                if (month == Calendar.FEBRUARY && dayOfMonth >= 12 && dayOfMonth <= 14) return true
            }
            FOOL_DAY -> {
                if (month == Calendar.APRIL && dayOfMonth == 1) return true
            }
            INDEPENDENCE_DAY -> {
                val independenceDate = independenceDate
                return !Time.isZero(independenceDate)
                        && month == Time.monthOf(independenceDate)
                        && dayOfMonth == Time.dayOfMonthOf(independenceDate)
            }
            // Matches from three days before Easter to one day after. Example: if Easter is day
            // 100, days 97–101 return true. Orthodox countries use the non-western date.
            EASTER -> {
                val dayOfYear = Time.dayNumber(time)
                val isWestern = !isOrthodoxCountry
                val easterDay = Time.dayNumber(EasterDateFinder.find(Time.yearOf(time), isWestern))
                if (dayOfYear <= easterDay + 1 && dayOfYear >= easterDay - 3) return true
            }
        }
        return false
    }

    /**
     * @return true if the sun is below the horizon
     */
    fun isNightAtGmt(gmt: Long): Boolean {
        assertThread()
        // The shared calculator is stateful, so each call sets the time before reading the sun
        // position.
        sunMoonStateComputer.setTime(gmt)
        val sunHorStat = sunMoonStateComputer.getSunHorizontal(earthPosition)
        val sunAltitude = sunHorStat.elevation
        // The sun is below the horizon when its elevation is under 0. Between 0 and 10 degrees,
        // this and isDaylight both return false.
        return sunAltitude < 0
    }

    /**
     * @return true if the sun is upper 10 degrees
     */
    fun isDaylight(localTimeMillis: Long): Boolean {
        assertThread()
        sunMoonStateComputer.setTime(localTimeMillis)
        val sunHorStat = sunMoonStateComputer.getSunHorizontal(earthPosition)
        val sunAltitude = sunHorStat.elevation
        return sunAltitude > 10
    }

    /**
     * For districts only. Finds the city the district belongs to.
     */
    private fun requestCityInfo(): LocationInfo {
        assertThread()
        if (!myServerInfo.isDistrict)
            throw IllegalStateException("Not a district")
        if (myCityInfo != null)
            return myCityInfo as LocationInfo
        val cityId = LocationUtil.normalizeId(myServerInfo.cityId)
        val result = LocationInfoCollection.geti().get(cityId)
        if (result == null) {
            throw IllegalStateException("cityInfo is null for cityId=" + cityId
                    + ", regionId=" + myServerInfo.id)
        }
        if (result.myServerInfo.isDistrict) {
            throw IllegalStateException("city must not be a district")
        }
        myCityInfo = result
        return myCityInfo as LocationInfo
    }

    /**
     * A region equal to CRIMEA_ID clears the mapped code, and any missing code falls back to "us".
     */
    fun findCountryCode(): String? {
        var code: String? = LocationConstants.geonameIdToCountryCode[countryId]

        if (CRIMEA_ID == regionId) {
            code = null
        }

        if (code == null) code = "us"

        return code
    }

    /**
     * A sealed object skips these checks entirely. Without a background controller no checks are
     * made, and otherwise the controller must have been set before flush is called.
     */
    private fun assertThread() {
        if (myIsSealed) return
        if (Dispatcher.backgroundController == null) return
        yoAssert(::myThreadController.isInitialized, "threadController is not initialized")
        myThreadController.flush()
    }

    /**
     * Does not call assertThread, so it can be used during construction.
     */
    fun setThreadController(threadController: Controller) {
        myThreadController = threadController
        if (::myServerInfo.isInitialized) {
            myServerInfo.setThreadController(threadController)
        }
    }

    /**
     * Seals the server info and, for a district, its city too. Sealing resolves the city, so it
     * throws if the city cannot be found.
     */
    fun seal() {
        myIsSealed = true
        myServerInfo.seal()
        if (myServerInfo.isDistrict) {
            requestCityInfo().seal()
        }
    }

    companion object {
        /**
         * These are the codes accepted by isNotableDate.
         */
        const val HALLOWEEN = 1
        const val VALENTINE = 2
        const val FOOL_DAY = 3
        const val EASTER = 4
        const val INDEPENDENCE_DAY = 5

        const val CRIMEA_ID = "703883"
    }

}
