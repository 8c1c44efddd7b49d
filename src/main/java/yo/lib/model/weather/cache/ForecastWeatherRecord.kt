/*
 * Parses forecast JSON into a time-ordered, linked list of WeatherInterval objects and writes it
 * back in the same shape. readForecastJson and readNowcastingJson both go through
 * readWeatherJsonImpl, which takes metadata from one object and intervals from another; for
 * nowcasting that is the forecast object when one is given. Each interval ends where the next one
 * starts. The last interval's end comes from the final node's "finish" attribute. Interval objects
 * come from a reuse pool whose tail index advances on every request.
 */
package yo.lib.model.weather.cache

import com.crashlytics.android.Crashlytics

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

import rs.lib.json.JsonUtil
import rs.lib.Log
import rs.lib.time.DateRange
import rs.lib.time.Time

import yo.lib.model.location.weather.WeatherInterval
import yo.lib.model.weather.WeatherUtil
import yo.lib.model.weather.model.part.Precipitation
import yo.lib.model.weather.model.part.WeatherLink
import yo.lib.model.yodata.YoDate
import yo.lib.model.yodata.YoValue

/**
 * forecast intervals
 */
class ForecastWeatherRecord(locationId: String, requestId: String, provider: String?) :
    WeatherCacheRecord(locationId, requestId, provider) {
    /**
     * Replaced only when a read yields at least one interval; otherwise the previous list stays.
     */
    var intervals: List<WeatherInterval>
    var link: WeatherLink? = null
    private var myUpdateTime: YoDate? = null
    val updateTime: Long
        get() = if (myUpdateTime != null) myUpdateTime!!.value else 0
    /**
     * Parsed from the intervals object's "finish" attribute. It stays 0 until a read finds both a
     * first start and a last end.
     */
    var finish: Long = 0
    /**
     * Runs from the first interval's start to the last interval's end, and is set only when both
     * are non-zero.
     */
    private var timeRange: DateRange? = null

    /**
     * Intervals kept for reuse, to save allocations.
     */
    private var myForecastIntervalCache: ArrayList<WeatherInterval>

    /**
     * Index of the next cached interval to reuse.
     */
    private var myForecastPointCacheTail = 0
    /**
     * Kept as the raw string so writeWeatherJson can emit it unchanged.
     */
    private var finishDateString: String? = null
    var url: String? = null

    init {
        intervals = ArrayList<WeatherInterval>()
        myForecastIntervalCache = ArrayList<WeatherInterval>()
    }


    override fun doReadWeatherJson(json: JSONObject?) {
        readForecastJson(json)
    }

    fun readForecastJson(json: JSONObject?) {
        readWeatherJsonImpl(json, json)
    }

    fun readNowcastingJson(json: JSONObject?, jsonForecast: JSONObject?) {
        readWeatherJsonImpl(json, if (jsonForecast != null) jsonForecast else json)
    }

    /**
     * url, provider, link and updateTime are applied before the interval array is looked up. A
     * missing array therefore still updates this metadata but leaves the intervals and the loaded
     * flag untouched.
     */
    private fun readWeatherJsonImpl(json: JSONObject?, jsonData: JSONObject?) {
        if (json == null) return
        if (json.has("url")) {
            url = JsonUtil.getAttribute(json, "url")
        }
        sourceProviderId = JsonUtil.getAttribute(JsonUtil.getObject(json, "provider"), "id")

        val link = WeatherLink()
        link.readJson(JsonUtil.getObject(json, "link"))
        this.link = link

        val updateTime = YoDate()
        updateTime.reflectJson(JsonUtil.getObject(json, "updateTime"))
        this.myUpdateTime = updateTime

        val intervalsJson = JsonUtil.getObject(jsonData, "intervals", false)
        val nodes = JsonUtil.getArray(intervalsJson, "interval", false) ?: return
        var lastInterval: WeatherInterval? = null
        var lastNode: JSONObject? = null
        val result = ArrayList<WeatherInterval>()
        var dirty = true
        var n = nodes.length()
        var i = 0
        // lastNode is assigned before the "unknown" and zero-start checks. Because of that, the
        // closing "finish" is read from the very last node even when that node is skipped.
        while (i < n) {
            var node: JSONObject? = null
            // A non-object element stops the loop, and intervals parsed up to that point are kept.
            try {
                node = nodes[i] as JSONObject
            } catch (e: Exception) {
                Log.error(e)
                break
            }

            lastNode = node
            if (JsonUtil.getAttribute(node, "unknown") != null) {
                i++
                continue
            }

            val interval = requestForecastIntervalFromNode(node)
            interval.requestId = requestId
            interval.updateTime = if (myUpdateTime != null) myUpdateTime!!.value else 0

            if (Time.isZero(interval.start)) {
                i++
                continue
            }

            // For example, starts of 10:00 and 13:00 give the first interval an end of 13:00 and a
            // next link to the second. A gap over 86,400,000 ms (24 h) is reported but kept.
            if (lastInterval != null) {
                val delta = interval.start - lastInterval!!.start
                if (delta > 24 * 3600 * 1000) {
                    Crashlytics.logException(IllegalStateException("unexpectedly long interval"))
                }
                lastInterval!!.end = interval.start
                lastInterval!!.next = interval
                dirty = false
            }

            result.add(interval)

            lastInterval = interval
            i++
        }
        // When every node was skipped, the record keeps its old intervals and is not marked
        // loaded.
        if (lastNode == null || result.isEmpty()) return
        val firstInterval = result[0]
        if (lastInterval != null) {
            // finish is derived from the last item
            lastInterval!!.end = Time.parseDateTime(JsonUtil.getAttribute(lastNode, "finish"))// intervals list is empty, if all nodes are unknown
        } else {
            lastInterval = firstInterval
        }

        intervals = result

        // At this point the intervals are already stored, but timeRange, finish and
        // isWeatherLoaded are left unchanged.
        if (Time.isZero(firstInterval.start) || Time.isZero(lastInterval!!.end)) {
            Log.log("ForecastWeather.update(), start or end time is missing")
            return
        }
        timeRange = DateRange(firstInterval.start, lastInterval.end)
        finishDateString = JsonUtil.getAttribute(intervalsJson, "finish")
        finish = Time.parseDateTime(finishDateString)

        isWeatherLoaded = true
    }

    /**
     * Mirrors the read format: provider id, link, updateTime, a "format" tag, and an intervals
     * object holding "finish" and the interval array.
     */
    override fun writeWeatherJson(json: JSONObject?) {
        JsonUtil.put(json, "provider", YoValue(providerId, "id").toJson())
        JsonUtil.put(json, "link", link?.toJson())
        JsonUtil.put(json, "updateTime", myUpdateTime?.toJson())

        JsonUtil.put(json, "format", "intervals")

        val intervalsJson = JSONObject()
        val array = JSONArray()
        pointsToJson(array)
        JsonUtil.put(intervalsJson, "finish", finishDateString)
        JsonUtil.put(intervalsJson, "interval", array)
        JsonUtil.put(json, "intervals", intervalsJson)

        JsonUtil.put(json, "url", url)
    }

    /**
     * The interval list and the pool are new lists that hold the same WeatherInterval objects.
     * Link and update time are shared, and only timeRange is rebuilt.
     */
    override fun createCopy(): WeatherCacheRecord {
        val clone = ForecastWeatherRecord(locationId, requestId, providerId)
        clone.intervals = ArrayList(intervals)
        clone.providerId = providerId
        clone.sourceProviderId = sourceProviderId
        clone.link = link
        clone.myUpdateTime = myUpdateTime
        clone.finish = finish
        if (timeRange != null) {
            clone.timeRange = DateRange(timeRange!!.start, timeRange!!.end)
        }
        clone.myForecastPointCacheTail = myForecastPointCacheTail
        clone.myForecastIntervalCache = ArrayList(myForecastIntervalCache)
        clone.finishDateString = finishDateString
        clone.url = url
        return clone
    }

    /**
     * Only starts are written, because reading rebuilds each end from the following start. The
     * last entry also gets "finish", which the reader uses as the last interval's end.
     */
    private fun pointsToJson(array: JSONArray) {
        val n = intervals.size
        for (i in 0 until n) {
            val o = JSONObject()
            val interval = intervals[i]
            JsonUtil.put(o, "start", Time.formatDateTime(interval.start))
            interval.weather.writeJson(o)
            if (i == n - 1) {
                JsonUtil.put(o, "finish", finishDateString)
            }
            array.put(o)
        }
    }

    /**
     * Throws when "start" is absent. A non-NaN precipitation amount sets the rate, and it sets an
     * intensity mapped from that rate only when the JSON gave none. apply() runs last, after these
     * fields are filled.
     */
    private fun requestForecastIntervalFromNode(node: JSONObject?): WeatherInterval {
        val interval = requestForecastInterval()
        val start = JsonUtil.getAttribute(node, "start") ?: throw RuntimeException("start missing, n...\n" + JsonUtil.format(node))

        interval.start = Time.parseDateTime(start)
        interval.weather.readJson(node)
        val precipitationJson = JsonUtil.getObject(node, "sky/precipitation", false)
        if (precipitationJson != null) {
            val precipitation: Precipitation = interval.weather.sky.precipitation
            val amountForecastJson = JsonUtil.getObject(precipitationJson, "amount")
            if (amountForecastJson != null && JsonUtil.getAttribute(amountForecastJson, "value") != null) {
                val rateMmHour: Float = JsonUtil.getFloat(amountForecastJson, "value")
                if (!rateMmHour.isNaN()) {
                    if (precipitation.intensity == null) {
                        precipitation.intensity = WeatherUtil.mapRainRateToIntensity(rateMmHour)
                    }
                    precipitation.rate = rateMmHour
                }
            }
        }

        interval.weather.apply()
        return interval
    }

    /**
     * Reuses the pooled interval at the tail and clears its next link, or creates a new one and
     * adds it to the pool. Either way the tail advances, so with 3 pooled intervals and the tail
     * at 3, the next call creates a fourth.
     */
    private fun requestForecastInterval(): WeatherInterval {
        var interval: WeatherInterval
        if (myForecastPointCacheTail < myForecastIntervalCache.size) {
            interval = myForecastIntervalCache[myForecastPointCacheTail]
            interval.next = null
        } else {
            interval = WeatherInterval()
            myForecastIntervalCache.add(interval)
        }
        myForecastPointCacheTail++
        return interval
    }

    override fun toString(): String {
        return super.toString() + ": location=" + locationId + ", request=" + requestId + ", provider=" + myProviderId + ", hasWeather=" + !intervals.isEmpty()
    }
}
