/*
 * Keeps one shared registry of weather load tasks and of the weather providers the client has
 * chosen. Tasks enter the pool when they launch and leave it when they finish, and each of these
 * moments fires a signal. Download tasks are checked against a one-minute history of successful
 * request URLs so that repeated automatic requests are reported to Crashlytics. A provider id for
 * "current" or "forecast" is resolved in this order: the explicit choice, then the first home
 * providers while firstHomeProviderIsDefault holds, then the built-in defaults. Provider changes
 * call invalidate() and then apply(), which fires onProviderChange once.
 */
package yo.lib.model.weather

import android.os.Looper
import com.crashlytics.android.Crashlytics
import org.json.JSONObject
import rs.lib.RsSystemContext
import rs.lib.Log
import rs.lib.signal.Base
import rs.lib.core.event.Signal
import rs.lib.json.JsonUtil
import rs.lib.core.event.Event
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.NewTaskEvent
import rs.lib.time.Time
import rs.lib.util.GeneralUtil
import rs.lib.util.PathUtil
import yo.lib.model.weather.cache.WeatherCache

/**
 * The constructor is private, so the only instance comes from geti().
 */
class WeatherManager private constructor() : Base() {

    /**
     * Dispatched with a NewTaskEvent each time handleWeatherTaskLaunch registers a task.
     */
    var onNewTask: Signal<Event> = Signal()
    @JvmField
    var onProviderChange = Signal<Event>()
    @JvmField
    var onWeatherTaskFinish = Signal<Event>()

    /**
     * Providers of the first home location.
     * While firstHomeProviderIsDefault is true they are used
     * instead of the built-in default providers.
     */
    var firstHomeWeatherProviders: FirstHomeWeatherProviders? = null
        private set

    /**
     * A null here means the client chose no provider, and resolveProviderId then falls back to the
     * defaults.
     */
    private var myCurrentProviderId: String? = null
    private var myForecastProviderId: String? = null

    /**
     * Set by invalidate() and cleared by apply(), so a run of changes fires onProviderChange only
     * once.
     */
    private var myIsInvalid: Boolean = false

    @JvmField
    var firstHomeProviderIsDefault: Boolean = true
    /**
     * Only this class's own getter and setter read or write it, and the setter fires
     * onProviderChange when the value changes.
     */
    private var myUsaForecastProviderId = "nws"
    /**
     * Grows on each successful download, loses every entry with the same URL when a download
     * fails, and drops entries older than 60 seconds during checkDuplicateAutoDownload.
     */
    private val mySuccessfulServerRequestHistory = ArrayList<ServerRequestHistoryItem>()

    /**
     * Kept in launch order, so findWeatherTask returns the earliest matching task.
     */
    private val myTaskPool = ArrayList<WeatherLoadTask>()

    /**
     * Every read checks that the caller is on the main thread.
     */
    val cache = WeatherCache()
        get() {
            RsSystemContext.geti().checkMainThread()
            return field
        }

    companion object {
        /**
         * Ids missing from this map make getProviderName return null.
         */
        private val ourProviderIdToName: HashMap<String, String> by lazy {
            val result = HashMap<String, String>()
            result["metar"] = "METAR"
            result["yrno"] = "met.no"
            result["owm"] = "Open Weather Map"
            result["nws"] = "National Weather Service"
            result["foreca"] = "Foreca"
            result["foreca-nowcasting"] = "Nowcasting"
            result
        }

        /**
         * Only two ids have short names, and getShortProviderName falls back to the full name,
         * e.g. "yrno" gives "met.no" and an unknown id gives null.
         */
        private val ourProviderIdToShortName: HashMap<String, String> by lazy {
            val result = HashMap<String, String>()
            result["owm"] = "OWM"
            result["nws"] = "NWS"
            result
        }

        const val CURRENT_PROVIDER_DEFAULT = "metar"

        const val FORECAST_PROVIDER_DEFAULT = "yrno"

        @JvmField
        val CURRENT_PROVIDERS = arrayOf("metar", "foreca-nowcasting", "foreca", "yrno", "owm")

        @JvmField
        val DEBUG_FORECAST_PROVIDERS = arrayOf("yrno", "foreca", "owm")

        @JvmField
        val FORECAST_PROVIDERS = arrayOf("yrno", "foreca", "owm")

        /**
         * The lazy delegate uses synchronized initialization by default, so only one instance is
         * created.
         */
        val instance by lazy { WeatherManager() }

        @JvmStatic
        fun geti() = instance
        const val MAX_AGE = "maxAge"

        @JvmStatic
        fun getShortProviderName(id: String): String? {
            return ourProviderIdToShortName[id] ?: getProviderName(id)
        }

        @JvmStatic
        fun getProviderName(id: String): String? {
            return ourProviderIdToName[id]
        }
    }

    fun handleWeatherTaskLaunch(task: WeatherLoadTask) {
        RsSystemContext.geti().checkMainThread()
        myTaskPool.add(task)
        val event = NewTaskEvent(task)
        onNewTask.dispatch(event)
    }

    /**
     * The task leaves the pool before the cancel check, so a cancelled task is removed but no
     * signal is sent. A failed task is logged and still dispatched.
     */
    fun handleWeatherTaskFinish(e: TaskEvent) {
        RsSystemContext.geti().checkMainThread()
        val task = e.task as WeatherLoadTask
        val mainLooper = Looper.getMainLooper()
        if (mainLooper.thread != Thread.currentThread()) {
            Log.error("WeatherManager.onWeatherTaskFinish() not a main thread, thread=" + Thread.currentThread())
        }
        // A task that was never registered only causes a warning, and the finish signal still goes
        // out.
        val i = myTaskPool.indexOf(task)
        if (i != -1) {
            myTaskPool.removeAt(i)
        } else {
            Log.warn("WeatherManager.onWeatherTaskFinish(), index not found")
        }
        if (task.isCancelled) return
        if (task.error != null) {
            Log.info("WeatherManager.onWeatherTaskFinish(), error...\n" + task.error!!)
        }
        onWeatherTaskFinish.dispatch(e)
    }

    fun handleWeatherDownloadTaskStart(task: WeatherDownloadTask) {
        checkDuplicateAutoDownload(task.url)
    }

    /**
     * The URL is normalized by reading citem and then stripping the no-cache marker and citem, so
     * two requests to the same endpoint compare equal. A task that neither succeeded nor has an
     * error changes nothing.
     */
    fun handleWeatherDownloadTaskFinish(task: WeatherDownloadTask) {
        if (task.isCancelled) return
        var url: String? = task.url
        var citem = PathUtil.getUrlKeyValue(url, "citem")
        url = PathUtil.stripNoCache(url)
        url = PathUtil.stripUrlKeyValue(url, "citem")
        if (task.isSuccess) {
            val item = ServerRequestHistoryItem()
            item.timestamp = Time.now()
            item.url = url
            item.citem = citem
            Log.info("WeatherManager, add successful server request"
                    + "\ngmt=" + Time.formatDefault(item.timestamp)
                    + "\nurl=" + url + ", citem=" + citem)
            mySuccessfulServerRequestHistory.add(item)
        } else if (task.error != null) {
            val it = mySuccessfulServerRequestHistory.iterator()
            while (it.hasNext()) {
                val item = it.next()
                if (GeneralUtil.equalsNullSafe(url, item.url)) {
                    it.remove()
                }
            }
        }
    }

    /**
     * Runs when a download starts and never blocks it. A matching entry only records keys and a
     * non-fatal exception, once for each match.
     */
    private fun checkDuplicateAutoDownload(url: String) {
        var url = url
        val citem = PathUtil.getUrlKeyValue(url, "citem")

        url = PathUtil.stripNoCache(url)
        url = PathUtil.stripUrlKeyValue(url, "citem")

        val now = Time.now()
        val it = mySuccessfulServerRequestHistory.iterator()
        while (it.hasNext()) {
            val item = it.next()
            // entries older than one minute are dropped
            if (now - item.timestamp > 60000L) {
                it.remove()
                continue
            }
            if (GeneralUtil.equalsNullSafe(url, item.url)) {
                // A URL containing "manual" is never reported as a duplicate.
                if (url.indexOf("manual") != -1) {
                    continue
                }
                Crashlytics.setString("prev.timestamp", Time.formatDefault(item.timestamp))
                Crashlytics.setString("prev.url", item.url)
                Crashlytics.setString("prev.citem", item.citem)
                Crashlytics.setString("url", url)
                Crashlytics.setString("citem", citem)
                Crashlytics.setString("gmtNow", Time.formatDefault(now))
                Crashlytics.logException(IllegalStateException("WeatherManager duplicate successful requests within 1 minute"))
            }
        }
    }

    /**
     *
     * @param requestId - 'current', 'forecast'
     */
    fun findWeatherTask(locationId: String, requestId: String, providerId: String?): WeatherLoadTask? {
        // A null providerId matches a task for any provider.
        RsSystemContext.geti().checkMainThread()
        for (task in myTaskPool) {
            val request = task.request
            if (request.locationId != locationId) continue
            if (request.requestId != requestId) continue
            if (providerId != null && providerId != request.providerId) continue
            return task
        }
        return null
    }

    fun isLoading(locationId: String, requestId: String, providerId: String?): Boolean {
        RsSystemContext.geti().checkMainThread()
        return findWeatherTask(locationId, requestId, providerId) != null
    }

    /**
     * An empty id is rejected even before the main-thread check. A null id clears the choice.
     * Setting the same value returns without an event.
     */
    fun setProviderId(requestId: String, providerId: String?) {
        if (providerId == "") {
            throw IllegalArgumentException("id cannot be an empty String")
        }

        RsSystemContext.geti().checkMainThread()

        when (requestId) {
            "current" -> {
                if (GeneralUtil.equalsNullSafe(myCurrentProviderId, providerId)) {
                    return
                }
                myCurrentProviderId = providerId
            }
            "forecast" -> {
                if (GeneralUtil.equalsNullSafe(myForecastProviderId, providerId)) {
                    return
                }
                myForecastProviderId = providerId
            }
            else -> throw IllegalArgumentException("Unexpected requestId=$requestId")
        }
        // invalidate() must come first, because apply() does nothing unless the state is invalid.
        invalidate()
        apply()
    }

    /**
     * @param {String} requestId value is "current", "forecast", "nowcasting"
     * @return {String|null} null if no provider is set
     */
    fun getProviderId(requestId: String): String? {
        // "nowcasting" always returns the fixed nowcasting id, which cannot be changed by
        // setProviderId.
        RsSystemContext.geti().checkMainThread()
        if (GeneralUtil.equalsNullSafe(requestId, "current")) {
            return myCurrentProviderId
        } else if (GeneralUtil.equalsNullSafe(requestId, "forecast")) {
            return myForecastProviderId
        } else {
            if (GeneralUtil.equalsNullSafe(requestId, "nowcasting")) {
                return "foreca-nowcasting"
            } else {
                throw IllegalArgumentException("Unexpected requestId=" + requestId)
            }
        }
    }

    /**
     * @param requestId value is "current", "forecast"
     * @return true if a provider is set for the request,
     *     either directly or by the first home providers
     */
    fun isClientDictatesProvider(requestId: String): Boolean {
        // Any requestId other than the three that getProviderId knows makes this throw, and
        // "nowcasting" always gives true.
        var providerId = getProviderId(requestId)
        if (providerId == null && firstHomeProviderIsDefault) {
            // fall back to the first home provider
            providerId = firstHomeWeatherProviders?.getProvider(requestId)
        }
        return providerId != null
    }

    /**
     * @param requestId value is "current", "forecast"
     */
    fun resolveProviderId(requestId: String): String {
        // For example, with no explicit forecast provider and no first home providers, "forecast"
        // resolves to "yrno".
        RsSystemContext.geti().checkMainThread()
        val providerId = getProviderId(requestId)
        if (providerId != null) return providerId
        return resolveDefaultProviderId(requestId)
    }

    fun getUsaForecastProviderId(): String {
        RsSystemContext.geti().checkMainThread()
        return myUsaForecastProviderId
    }

    fun setUsaForecastProviderId(id: String) {
        RsSystemContext.geti().checkMainThread()
        // Setting the same id returns without firing onProviderChange.
        if (GeneralUtil.equalsNullSafe(myUsaForecastProviderId, id)) {
            return
        }
        myUsaForecastProviderId = id
        invalidate()
        apply()
    }

    /**
     * The fallback uses the built-in default and skips the first home providers. For example,
     * ("forecast", an unknown id) gives "met.no".
     */
    fun getProviderName(requestId: String, providerId: String?): String? {
        if (providerId != null) {
            val name = getProviderName(providerId)
            if (name != null) {
                return name
            }
        }
        return getProviderName(getDefaultProviderId(requestId))
    }

    /**
     * @param requestId - 'current', 'forecast'
     */
    fun resolveDefaultProviderId(requestId: String): String {
        // Used only while firstHomeProviderIsDefault is true. A missing provider object or a null
        // provider for the request falls through to the built-in default.
        if (firstHomeProviderIsDefault) {
            firstHomeWeatherProviders?.getProvider(requestId)?.let {
                return it
            }
        }
        return getDefaultProviderId(requestId)
    }

    fun getDefaultProviderId(requestId: String): String {
        // Every requestId other than "current", "nowcasting" included, gets the forecast default.
        return if (requestId == "current") CURRENT_PROVIDER_DEFAULT else FORECAST_PROVIDER_DEFAULT
    }

    /**
     * Replaces any earlier object and only invalidates, so listeners hear of it at the next
     * apply().
     */
    fun createFirstHomeWeatherProviders(defaultProviderId: String?): FirstHomeWeatherProviders {
        firstHomeWeatherProviders = FirstHomeWeatherProviders(this, defaultProviderId)
        invalidate()
        return firstHomeWeatherProviders!!
    }

    fun readJson(json: JSONObject?) {
        // An empty string read from JSON is stored as null, meaning no choice. Reading neither
        // invalidates nor applies, so no change event fires.
        var id = JsonUtil.getString(json, "currentProviderId")
        myCurrentProviderId = if (id == "") null else id
        id = JsonUtil.getString(json, "forecastProviderId")
        myForecastProviderId = if (id == "") null else id
        firstHomeWeatherProviders = FirstHomeWeatherProviders.buildFromJson(this, JsonUtil.getJsonObject(json, "firstHomeProviders"))
    }

    fun writeJson(json: JSONObject?) {
        JsonUtil.putString(json, "currentProviderId", myCurrentProviderId)
        JsonUtil.putString(json, "forecastProviderId", myForecastProviderId)
        // The property is copied to a local so the null check and the call see the same value. The
        // first home providers are written only when they exist.
        val firstHomeWeatherProviders = firstHomeWeatherProviders
        firstHomeWeatherProviders?.writeJson(JsonUtil.getOrCreateJsonObject(json, "firstHomeProviders", true))
    }

    fun invalidate() {
        myIsInvalid = true
    }

    fun apply() {
        if (!myIsInvalid) return
        myIsInvalid = false
        onProviderChange.dispatch(null)
    }

    /**
     * One successful download, holding the normalized URL, its citem value and the time of success
     * in milliseconds.
     */
    class ServerRequestHistoryItem {
        var timestamp: Long = 0
        var url: String? = null
        var citem: String? = null
    }
}
