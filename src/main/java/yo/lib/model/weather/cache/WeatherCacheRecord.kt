/*
 * Holds one cached weather response for a location and request kind, along with its download
 * times, expiry age, error and station id, and converts it to and from JSON. Subclasses supply the
 * weather payload through createCopy, doReadWeatherJson and writeWeatherJson, and the base class
 * handles all metadata. Both download times are stored as formatted strings, and each assignment
 * passes through correctDownloadTime, which clamps a time in the future to now. isExpired compares
 * the last successful download against fixed limits for each request kind, while isUpdated and
 * nextDownloadGmt use expireAgeSec plus a margin.
 */
package yo.lib.model.weather.cache

import android.text.TextUtils

import com.crashlytics.android.Crashlytics

import org.json.JSONObject

import rs.lib.WeatherError
import rs.lib.WeatherErrorJson
import rs.lib.json.JsonUtil
import rs.lib.Log
import rs.lib.time.Time
import rs.lib.util.GeneralUtil

abstract class WeatherCacheRecord(locationId: String, requestId: String, providerId: String?) : Cloneable {

    var locationId: String
    var requestId: String
    /**
     * An empty string means no provider, and the providerId getter turns it back into null, so
     * null and "" cannot be told apart afterwards.
     */
    protected var myProviderId: String = ""

    var providerId: String?
        get() = if (myProviderId == "") null else myProviderId
        set(id) {
            myProviderId = id ?: ""
        }

    var sourceProviderId: String? = null

    /**
     * The setter is private, so outside code sets this through setDownloadTime(millis). readJson
     * assigns the raw string, which is still corrected on the way in.
     */
    var downloadTime: String? = null
        private set(value) {
            field = correctDownloadTime(value)
        }

    @JvmField
    var error: WeatherError? = null

    @JvmField
    var expireAgeSec: Int = 0

    @JvmField
    var isSavePending: Boolean = false

    /**
     * A record with no recorded successful download is always expired. Otherwise the limit is 1
     * hour for "current" and 8 hours for "forecast". Any other requestId throws, and that includes
     * "nowcasting", which readJson accepts. Example: a "current" record downloaded 2 h ago gives
     * 7,200,000 > 3,600,000, so it is expired.
     */
    val isExpired: Boolean
        get() {
            val now = Time.now()
            val lastDownloadDate = successfulDownloadTimeAsDate
            if (lastDownloadDate == 0L) return true
            val ageMaxLimit: Long
            when (requestId) {
                "current" -> ageMaxLimit = CURRENT_WEATHER_AGE_EXPIRED_MS
                "forecast" -> ageMaxLimit = FORECAST_WEATHER_AGE_EXPIRED_MS
                else -> throw IllegalStateException("Unexpected requestId=$requestId")
            }
            return now - lastDownloadDate > ageMaxLimit
        }

    /**
     * Returns false when there is no successful download time, because nextDownloadGmt is then 0.
     * Otherwise it stays true until the clock passes nextDownloadGmt.
     */
    val isUpdated: Boolean
        get() {
            val nextDownloadGmt = nextDownloadGmt
            if (Time.isZero(nextDownloadGmt)) return false
            return Time.now() <= nextDownloadGmt
        }

    /**
     * Example: a successful download at T with expireAgeSec 600 gives T + (600 + 65) * 1000 = T +
     * 665,000 ms.
     */
    val nextDownloadGmt: Long
        get() {
            val downloadTime = successfulDownloadTime ?: return 0
            val downloadTimeGmt = Time.parseDateTime(downloadTime)
            return downloadTimeGmt + nextDownloadIntervalSec * 1000
        }

    private var successfulDownloadTime: String? = null
        set(value) {
            field = correctDownloadTime(value)
        }

    /**
     * An expireAgeSec of -1 falls back to 1800 s. Any other value gets the 65 s margin added, so 0
     * yields 65 s and 300 yields 365 s.
     */
    val nextDownloadIntervalSec: Long
        get() {
            val ageSec = expireAgeSec
            if (ageSec == -1) return DEFAULT_DOWNLOAD_INTERVAL_SEC.toLong()
            val ageSecLong = ageSec.toLong()
            if (ageSecLong == -1L) return DEFAULT_DOWNLOAD_INTERVAL_SEC.toLong()
            return ageSecLong + HTTP_CACHE_CAP_SEC
        }

    val downloadTimeAsDate: Long
        get() = if (TextUtils.isEmpty(downloadTime)) 0 else Time.parseDateTime(downloadTime!!)

    private val successfulDownloadTimeAsDate: Long
        get() = if (TextUtils.isEmpty(successfulDownloadTime)) 0 else Time.parseDateTime(successfulDownloadTime!!)

    @JvmField
    var isWeatherLoaded: Boolean = false
    @JvmField
    var stationId: String? = null

    init {
        this.locationId = locationId
        this.requestId = requestId
        this.myProviderId = providerId ?: ""
    }

    /**
     * Metadata is copied onto the subclass instance built by createCopy. The time strings go
     * through correctDownloadTime again, and the error object is shared by reference.
     */
    public override fun clone(): Any {
        val record = createCopy()
        record.downloadTime = downloadTime
        record.successfulDownloadTime = successfulDownloadTime
        record.expireAgeSec = expireAgeSec
        record.error = error
        record.stationId = stationId

        record.isWeatherLoaded = isWeatherLoaded
        return record
    }

    protected abstract fun createCopy(): WeatherCacheRecord


    fun setSuccessfulDownloadTime(millisUtc: Long) {
        successfulDownloadTime = downloadTimeToString(millisUtc)
    }

    fun setDownloadTime(millisUtc: Long) {
        downloadTime = downloadTimeToString(millisUtc)
    }

    /**
     * A null or empty string passes through unchanged. A parsed time more than 1000 ms ahead of
     * now is replaced by now, formatted, and logged with the current stack trace.
     */
    private fun correctDownloadTime(downloadTimeString: String?): String? {
        val now = Time.now()
        val downloadTime = if (TextUtils.isEmpty(downloadTimeString)) 0L else Time.parseDateTime(downloadTimeString!!)
        if (downloadTime != 0L && downloadTime > now + 1000) {
            val correctedTime = Time.formatDateTime(now)
            Log.warn("WeatherCacheRecord.correctDownloadTime(). Download time is in the future",
                    "gmt=$now, downloadTime=$downloadTime, downloadTimeString=$downloadTimeString, correctedTime=$correctedTime, trace...\n${GeneralUtil.currentStackTrace()}")
            return correctedTime
        }
        return downloadTimeString
    }

    fun readWeatherJson(json: JSONObject) {
        doReadWeatherJson(json)
    }

    /**
     * The request id is checked before anything else is read. On an unknown id the method reports
     * to Crashlytics and returns early, which leaves the payload, times and error from before in
     * place.
     */
    fun readJson(json: JSONObject) {
        locationId = JsonUtil.getAttribute(json, KEY_LOCATION_ID, DEFAULT_LOCATION_ID)
        requestId = JsonUtil.getAttribute(json, KEY_REQUEST_ID, DEFAULT_REQUEST_ID)
        val isKnownRequestId = "current" == requestId || "forecast" == requestId || "nowcasting" == requestId
        GeneralUtil.requireTrue(isKnownRequestId, "Ouch!")
        if (!isKnownRequestId) {
            Crashlytics.setString("requestId", requestId)
            Crashlytics.logException(IllegalStateException("unexpected requestId"))
            return
        }

        // isWeatherLoaded follows whether the weather object is present, and the subclass payload
        // is read only in that case.
        val weatherJson = JsonUtil.getJsonObject(json, KEY_WEATHER) as JSONObject?
        isWeatherLoaded = weatherJson != null
        if (weatherJson != null) {
            doReadWeatherJson(weatherJson)
        }
        successfulDownloadTime = JsonUtil.getAttribute(json, KEY_SUCCESSFUL_DOWNLOAD_TIME, null)
        downloadTime = JsonUtil.getAttribute(json, KEY_DOWNLOAD_TIME, null)
        expireAgeSec = JsonUtil.getAttribute(json, KEY_EXPIRE_AGE_SEC, 0)
        // error is replaced only when the JSON has one, so an earlier error survives a read that
        // carries none.
        var errorJson = JsonUtil.getJsonObject(json, KEY_ERROR) as JSONObject?
        if (errorJson != null) {
            error = WeatherErrorJson.read(errorJson)
        }
        stationId = JsonUtil.getAttribute(json, KEY_STATION_ID, null)
    }

    fun toJson(): JSONObject {
        val json = JSONObject()
        writeJson(json)
        return json
    }

    /**
     * The payload is written only when isWeatherLoaded is set, so a record read without weather
     * writes none back. Metadata is written every time.
     */
    fun writeJson(json: JSONObject) {
        if (isWeatherLoaded) {
            val weatherJson = JSONObject()
            writeWeatherJson(weatherJson)
            JsonUtil.setJsonObject(json, KEY_WEATHER, weatherJson)
        }
        writeMeta(json)
    }

    protected abstract fun doReadWeatherJson(json: JSONObject?)

    abstract fun writeWeatherJson(json: JSONObject?)

    private fun writeMeta(json: JSONObject) {
        JsonUtil.setAttribute(json, KEY_LOCATION_ID, locationId)
        JsonUtil.setAttribute(json, KEY_REQUEST_ID, requestId)
        JsonUtil.setAttribute(json, KEY_SUCCESSFUL_DOWNLOAD_TIME, successfulDownloadTime)
        JsonUtil.setAttribute(json, KEY_DOWNLOAD_TIME, downloadTime)
        JsonUtil.setAttribute(json, KEY_EXPIRE_AGE_SEC, expireAgeSec)
        if (error != null) {
            val errorJson = JSONObject()
            WeatherErrorJson.write(error!!, errorJson)
            JsonUtil.setJsonObject(json, KEY_ERROR, errorJson)
        }
        JsonUtil.setAttribute(json, KEY_STATION_ID, stationId)
    }

    interface Callback {

        fun run(record: WeatherCacheRecord?)
    }

    companion object {

        private val DEFAULT_LOCATION_ID = ""

        private val DEFAULT_REQUEST_ID = ""

        private val DEFAULT_PROVIDER_ID = ""

        protected val KEY_WEATHER = "weatherModel"

        private val KEY_LOCATION_ID = "locationId"

        private val KEY_REQUEST_ID = "requestId"

        private val KEY_SUCCESSFUL_DOWNLOAD_TIME = "successfulDownloadTime"

        private val KEY_DOWNLOAD_TIME = "downloadTime"

        private val KEY_EXPIRE_AGE_SEC = "expireAgeSec"

        private val KEY_ERROR = "error"

        private val KEY_STATION_ID = "stationId"

        private val CURRENT_WEATHER_AGE_EXPIRED_MS = (60 * 60 * 1000).toLong()

        private val FORECAST_WEATHER_AGE_EXPIRED_MS = (8 * 60 * 60 * 1000).toLong()

        private val HTTP_CACHE_CAP_SEC = 65

        private val DEFAULT_DOWNLOAD_INTERVAL_SEC = 30 * 60

        /**
         * Returns null for a null record. Otherwise it returns the instance's clone, cast back to
         * WeatherCacheRecord.
         */
        fun clone(record: WeatherCacheRecord?): WeatherCacheRecord? {
            return record?.clone() as WeatherCacheRecord?
        }

        /**
         * Uses Time.formatDateTime, the same formatter correctDownloadTime uses for its clamped
         * value, and Time.parseDateTime reads these strings back in the time getters.
         */
        @JvmStatic
        fun downloadTimeToString(millisUtc: Long): String {
            return Time.formatDateTime(millisUtc)
        }
    }
}
