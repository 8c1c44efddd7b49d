/*
 * Holds one location record parsed from a server JSON node: ids, name, path, city link,
 * coordinates, time zone, season map, ICAO code, digests, weather provider ids, station and a list
 * of landscape items. readServerNode parses the server fields, readJson adds the provider ids and
 * station on top of it, and writeJson writes all of these back in the same key layout so a saved
 * node can be read again. Changing a provider or station, or discarding the digest, raises an
 * invalid flag that stays set until apply() clears it. Every accessor first calls assertThread,
 * which flushes the attached Controller unless the object is sealed or no current controller is
 * registered.
 */
package yo.lib.model.location

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import rs.lib.deferrer.Controller
import rs.lib.deferrer.ControllerRegistry
import rs.lib.json.JsonUtil
import rs.lib.core.ErrorReporter
import rs.lib.Log
import rs.lib.l.astro.GeoPoint
import rs.lib.time.TimeZoneUtil
import yo.lib.model.location.climate.SeasonMap
import yo.lib.model.server.LandscapeServer

/**
 * clone() is the shallow Object.clone, so a clone shares its arrays and nested objects; copy()
 * duplicates the landscape array, station, position and season map instead.
 */
class ServerLocationInfo : Cloneable {
    private var myId:String? = null

    /**
     * Set only by readServerNode or by copying from another instance; reading it before that
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var myName:String

    private lateinit var myPath:String

    private var myCityId:String? = null

    private var myCityDigest:String? = null

    /**
     * Starts at 0 and keeps its previous value whenever the server time zone text parses to NaN.
     */
    private var myTimeZone = 0f

    /**
     * Left unset when readServerNode returns false before reaching the coordinates, so the
     * earthPosition getter would throw on a fresh instance.
     */
    private lateinit var myEarthPosition:GeoPoint

    private var myIcao:String? = null

    private var myYrnoPath:String? = null

    private var myDigest:String? = null

    private var myFeatureCode:String? = null

    private var mySeasonMap:SeasonMap? = null

    private var myStationInfo:StationInfo? = null

    private var myCurrentProviderId:String? = null

    private var myForecastProviderId:String? = null

    private var myLandscapeId:String? = null

    private var myLandscapeItems:Array<LandscapeItem>? = null

    /**
     * Set by seal(); once true, assertThread returns at once and never flushes the controller.
     */
    private var myIsSealed = false

    /**
     * Kept out of Java serialization; raised by discardDigest, setProviderId and setStationInfo,
     * and cleared only by apply().
     */
    @Transient
    private var myIsInvalid = false

    private var myThreadController: Controller? = null

    class LandscapeItem {
        @JvmField
        var shortId:String? = null

        var geonameId:String? = null

        @JvmField
        var name:String? = null

        @JvmField
        var version:Int = 1

        @JvmField
        var views:Array<String>? = null

        /**
         * Two items are equal only when both shortIds are non-null and identical, so an item with
         * a null shortId equals nothing except itself.
         */
        override fun equals(obj: Any?): Boolean {
            if (obj == null) return false
            if (this === obj) return true
            val that = obj as LandscapeItem?
            return this.shortId != null && that!!.shortId != null && this.shortId == that.shortId
        }

        /**
         * Matches equals by hashing shortId alone, with 0 for a null id.
         */
        override fun hashCode(): Int {
            return if (this.shortId == null) 0 else this.shortId!!.hashCode()
        }
    }

    constructor()

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * A null node parses nothing, leaving name, path and position uninitialized.
     */
    constructor(serverNode: JSONObject?) {
        if (serverNode != null) readServerNode(serverNode)
    }

    val id: String? get() {
        assertThread()
        return myId
    }

    val name: String get() {
        assertThread()
        return myName
    }

    val path: String get() {
        assertThread()
        return myPath
    }

    /**
     * In case of a district, Id of containing city, null in case of city
     */
    val cityId: String? get() {
        assertThread()
        return myCityId
    }

    val cityDigest: String?
        get() {
            assertThread()
            return myCityDigest
        }

    /**
     * True only when a city id survived parsing; readServerNode drops a city id equal to the
     * location's own id, so a location is never a district of itself.
     */
    val isDistrict: Boolean
        get() {
            assertThread()
            return myCityId != null
        }

    val icao: String?
        get() {
            assertThread()
            return myIcao
        }

    val earthPosition: GeoPoint
        get() {
            assertThread()
            return myEarthPosition
        }

    val timeZone: Float get() {
        assertThread()
        return myTimeZone
    }

    fun setTimeZone(value: Float) {
        assertThread()
        myTimeZone = value
    }

    val digest: String?
        get() {
            assertThread()
            return myDigest
        }

    /**
     * Clears the stored digest and raises the invalid flag, so isInvalid reports true until
     * apply() is called.
     */
    fun discardDigest() {
        assertThread()
        myDigest = ""
        myIsInvalid = true
    }

    val featureCode: String?
        get() {
            assertThread()
            return myFeatureCode
        }

    @Suppress("SpellCheckingInspection")
    val seasonMap: SeasonMap? get() {
        assertThread()
        return mySeasonMap
    }

    /**
     * Throws IllegalStateException when name or path is absent; returns false when either
     * coordinate is NaN, leaving the time zone, season map, ICAO, digests and landscapes at their
     * earlier values.
     */
    fun readServerNode(serverNode: JSONObject?): Boolean {
        assertThread()
        myId = LocationUtil.normalizeId(JsonUtil.getString(serverNode, "id"))
        myName = JsonUtil.getString(serverNode, "name") ?: throw IllegalStateException("name is null")
        myPath = JsonUtil.getString(serverNode, "path") ?: throw IllegalStateException("path is null")
        myCityId = JsonUtil.getString(serverNode, "city")
        // Both ids are normalized before comparison; a self-referencing city id is reported and
        // discarded.
        if (LocationUtil.normalizeId(myId) == LocationUtil.normalizeId(myCityId)) {
            ErrorReporter.report("cityId", myCityId)
            ErrorReporter.report(IllegalStateException("cityId matches regionId"))
            myCityId = null
        }
        myCityDigest = JsonUtil.getString(serverNode, "e_city_digest")
        val latitude = JsonUtil.getFloat(serverNode, "latitude")
        val longitude = JsonUtil.getFloat(serverNode, "longitude")
        if (latitude.isNaN() || longitude.isNaN()) return false
        myEarthPosition = GeoPoint(latitude.toDouble(), longitude.toDouble())
        val serverTimeZoneValue = TimeZoneUtil.parseTimeZone(JsonUtil.getString(serverNode, "e_time_zone"))
        if (!serverTimeZoneValue.isNaN()) {
            myTimeZone = serverTimeZoneValue
        }

        // Must run after myEarthPosition is assigned, because the default season text is chosen
        // from the latitude.
        var seasonMapText = JsonUtil.getString(serverNode, "season_map")
        if (seasonMapText == null) seasonMapText = getDefaultSeasonMapText()
        mySeasonMap = SeasonMap(seasonMapText)
        myIcao = JsonUtil.getString(serverNode, "icao_id")
        // "icao_id" wins when both keys exist; writeJson writes only "icao_id".
        if (myIcao == null) myIcao = JsonUtil.getString(serverNode, "icao")
        myYrnoPath = JsonUtil.getString(serverNode, "yrno_path")
        myDigest = JsonUtil.getString(serverNode, "e_digest")
        myFeatureCode = JsonUtil.getString(serverNode, "feature_code")
        val landscapesNode = JsonUtil.getJson(serverNode, "landscapes")
        myLandscapeItems = readJsonLandscapes(landscapesNode)
        // Takes the shortId of the first item whose normalized geonameId equals this location's
        // id; with no match, myLandscapeId keeps whatever value it had before.
        if (myLandscapeItems != null) {
            for (li in myLandscapeItems!!) {
                if (myId != li.geonameId) continue
                myLandscapeId = li.shortId
                break
            }
        }
        return true
    }

    /**
     * Copies the same fields as copy() into this instance; the landscape array is cloned
     * shallowly, so its LandscapeItem objects stay shared with ob.
     */
    fun setContent(ob: ServerLocationInfo) {
        assertThread()
        myId = ob.myId
        myName = ob.myName
        myPath = ob.myPath
        myCityId = ob.myCityId
        myCityDigest = ob.myCityDigest
        myTimeZone = ob.myTimeZone
        myIcao = ob.myIcao
        myYrnoPath = ob.myYrnoPath
        myDigest = ob.myDigest
        myFeatureCode = ob.myFeatureCode
        myCurrentProviderId = ob.myCurrentProviderId
        myForecastProviderId = ob.myForecastProviderId
        myLandscapeId = ob.myLandscapeId
        myLandscapeItems = ob.myLandscapeItems?.clone()
        myStationInfo = ob.myStationInfo?.copy()
        myEarthPosition = ob.myEarthPosition.copy()
        mySeasonMap = ob.mySeasonMap?.copy()
    }

    /**
     * The sealed flag, invalid flag and thread controller are not copied, so the result starts
     * unsealed, valid and with no controller.
     */
    fun copy(): ServerLocationInfo {
        assertThread()
        val result = ServerLocationInfo()
        result.myId = myId
        result.myName = myName
        result.myPath = myPath
        result.myCityId = myCityId
        result.myCityDigest = myCityDigest
        result.myTimeZone = myTimeZone
        result.myIcao = myIcao
        result.myYrnoPath = myYrnoPath
        result.myDigest = myDigest
        result.myFeatureCode = myFeatureCode
        result.myCurrentProviderId = myCurrentProviderId
        result.myForecastProviderId = myForecastProviderId
        result.myLandscapeId = myLandscapeId
        result.myLandscapeItems = myLandscapeItems?.clone()
        result.myStationInfo = myStationInfo?.copy()
        result.myEarthPosition = myEarthPosition.copy()
        result.mySeasonMap = mySeasonMap?.copy()
        return result
    }

    /**
     * Provider ids and station are read even when readServerNode returns false, and that false is
     * still returned to the caller.
     */
    fun readJson(node: JSONObject?): Boolean {
        assertThread()
        val result = readServerNode(node)
        myCurrentProviderId = JsonUtil.getString(node, "currentProviderId")
        myForecastProviderId = JsonUtil.getString(node, "forecastProviderId")
        myStationInfo = StationInfo.fromJson(JsonUtil.getJson(node, "station"))
        return result
    }

    fun writeJson(node: JSONObject) {
        assertThread()
        JsonUtil.setString(node, "id", myId)
        JsonUtil.setString(node, "name", myName)
        JsonUtil.setString(node, "path", myPath)
        JsonUtil.setString(node, "city", myCityId)
        JsonUtil.setString(node, "e_city_digest", myCityDigest)
        JsonUtil.setString(node, "latitude", myEarthPosition.latitude.toString())
        JsonUtil.setString(node, "longitude", myEarthPosition.longitude.toString())
        val timeZone = this.timeZone
        JsonUtil.setString(node, "e_time_zone", TimeZoneUtil.formatTimeZone(timeZone))
        // Kotlin's toString on a null season map yields the text "null", which is what gets
        // written after the log entry.
        if (mySeasonMap == null) Log.severe("mySeasonMap is null")
        JsonUtil.setString(node, "season_map", mySeasonMap.toString())
        JsonUtil.setString(node, "icao_id", myIcao)
        JsonUtil.setString(node, "e_digest", myDigest)
        JsonUtil.setString(node, "feature_code", myFeatureCode)

        JsonUtil.setString(node, "currentProviderId", myCurrentProviderId)
        JsonUtil.setString(node, "forecastProviderId", myForecastProviderId)

        // saving station
        val stationInfo = myStationInfo
        // The station sub-node is written only when a station is set.
        if (stationInfo != null) {
            val stationNode = JsonUtil.ensureJson(node, "station")
            stationInfo.writeJson(stationNode)
        }
        writeJsonLandscapes(node)
    }

    private fun readJsonLandscapes(landscapesNode: JSONObject?): Array<LandscapeItem>? {
        assertThread()
        // A missing "l" entry means no landscapes, returned as null rather than an empty array.
        val landscapeNodes = JsonUtil.getAnyValue(landscapesNode, "l") ?: return null
        // a single landscape comes as an object instead of an array
        val array: JSONArray = if (landscapeNodes is JSONArray) {
            landscapeNodes
        } else {
            JSONArray().apply { put(landscapeNodes as JSONObject) }
        }
        val result = ArrayList<LandscapeItem>()
        var n = array.length()
        for (i in 0 until n) {
            try {
                val node = array.getJSONObject(i)
                val landscapeItem = LandscapeItem()
                landscapeItem.shortId = JsonUtil.getString(node, "id")
                landscapeItem.name = JsonUtil.getString(node, "name")
                landscapeItem.geonameId = LocationUtil.normalizeId(JsonUtil.getString(node, "geoname_id"))
                // Version falls back to 1 when "v" is absent, matching the field's default.
                landscapeItem.version = JsonUtil.getInt(node, "v", 1)
                val type = JsonUtil.getJsonArray(node, "views")
                if (type != null) {
                    val m = type.length()
                    landscapeItem.views = Array<String>(m) { "" }
                    for (j in 0 until m) {
                        landscapeItem.views!![j] = type.getString(j)
                    }
                }
                result.add(landscapeItem)
            } catch (e: JSONException) {
                Log.error(e)
                return null
            }
        }
        return result.toTypedArray()
    }

    /**
     * Writes nothing when the list is null; an item that fails to serialize is logged and skipped
     * while the others are still appended.
     */
    private fun writeJsonLandscapes(node: JSONObject) {
        assertThread()
        if (myLandscapeItems == null) return
        val landscapesNode = JsonUtil.getJsonOrCreate(node, "landscapes", true)
        val array = JsonUtil.getJsonArrayOrCreate(landscapesNode, "l", true)
        for (landscapeItem in myLandscapeItems!!) {
            try {
                val landscapeNode = JSONObject()
                JsonUtil.setString(landscapeNode, "id", landscapeItem.shortId)
                JsonUtil.setString(landscapeNode, "name", landscapeItem.name)
                JsonUtil.setString(landscapeNode, "geoname_id", landscapeItem.geonameId)
                JsonUtil.setInt(landscapeNode, "v", landscapeItem.version)
                val type = landscapeItem.views
                if (type != null) {
                    val viewsArray = JSONArray()
                    for (value in type) viewsArray.put(value)
                    JsonUtil.setJsonArray(landscapeNode, "views", viewsArray)
                }
                array.put(landscapeNode)
            } catch (e: Exception) {
                Log.error(e)
            }
        }
    }

    private fun getDefaultSeasonMapText(): String {
        assertThread()
        // Latitude 0 counts as northern; the southern table swaps the season names around the same
        // kind of date marks.
        return if (earthPosition.latitude >= 0) {
            "03.10 spring/06.01 summer/10.01 autumn/11.05 winter"
        } else {
            "03.10 autumn/06.01 winter/08.01 spring/11.05 summer"
        }
    }

    /**
     * Reading the old value first also validates requestId, so for example
     * setProviderId("nowcasting", "foreca-nowcasting") returns quietly, while any other value for
     * "nowcasting" reaches the else branch and throws.
     */
    fun setProviderId(requestId: String, value: String?) {
        assertThread()
        val oldValue = getProviderId(requestId)
        if (oldValue == value) return
        when (requestId) {
            "current" -> {
                myCurrentProviderId = value
                myIsInvalid = true
            }

            "forecast" -> {
                myForecastProviderId = value
                myIsInvalid = true
            }

            else -> {
                ErrorReporter.report("requestId", requestId)
                throw IllegalArgumentException("requestId unexpected")
            }
        }
    }

    /**
     * "nowcasting" returns a fixed id regardless of stored state; an unknown request id is
     * reported and then throws IllegalArgumentException.
     */
    fun getProviderId(requestId: String): String? {
        assertThread()
        return when (requestId) {
            "current" -> myCurrentProviderId
            "forecast" -> myForecastProviderId
            "nowcasting" -> "foreca-nowcasting"
            else -> {
                ErrorReporter.report("requestId", requestId)
                throw IllegalArgumentException("requestId unexpected")
            }
        }
    }

    fun getStationInfo(): StationInfo? {
        assertThread()
        return myStationInfo
    }

    /**
     * The same instance, or another station with the same id, changes nothing and leaves the
     * invalid flag alone; replacing a station with null, or null with a station, raises it.
     */
    fun setStationInfo(info: StationInfo?) {
        assertThread()
        if (myStationInfo === info) return
        if (info != null && myStationInfo != null && myStationInfo?.id == info.id) return
        myStationInfo = info
        myIsInvalid = true
    }

    val landscapeId: String?
        get() {
            assertThread()
            return myLandscapeId
        }

    /**
     * Without a landscape id, an airport feature code yields the built-in airport landscape and
     * anything else yields null; otherwise the id is resolved through LandscapeServer.
     */
    fun findLandscapeId(): String? {
        assertThread()
        return if (myLandscapeId == null) {
            if (FEATURE_CODE_AIRP == myFeatureCode) "com.yowindow.airport" else null
        } else {
            LandscapeServer.resolvePhotoLandscapeUrl(myLandscapeId!!)
        }
    }

    val landscapeItems: Array<LandscapeItem>? get() {
        assertThread()
        return myLandscapeItems
    }

    val isInvalid: Boolean
        get() {
            assertThread()
            return myIsInvalid
        }

    fun apply() {
        assertThread()
        myIsInvalid = false
    }

    /**
     * Never throws: it returns early when sealed or when no current controller is registered, and
     * otherwise flushes myThreadController if one is set.
     */
    private fun assertThread() {
        if (myIsSealed) return
        if (ControllerRegistry.getCurrentController() == null) return
        myThreadController?.flush()
    }

    fun setThreadController(value: Controller) {
        myThreadController = value
    }

    fun seal() {
        myIsSealed = true
    }

    companion object {
        const val FEATURE_CODE_PPLX = "PPLX"
        const val FEATURE_CODE_ADM = "ADM"
        const val FEATURE_CODE_AIRP = "AIRP"
    }
}
