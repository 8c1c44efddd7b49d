/*
 * Keeps weather records in memory, keyed by location, request kind and provider, fills them from
 * finished download tasks and writes changed records as JSON files under the app cache directory.
 * A download result enters through afterWeatherDownload and takes either the success path or the
 * error path. Each path updates or creates a record, flags it for saving, invalidates a deferred
 * action and dispatches a change event. The deferred action purges expired records, at most once
 * per 24 hours, and then starts a save. save() starts no new task while one is running; instead it
 * sets a flag, and the finish listener then runs another pass over records flagged in the
 * meantime.
 */
package yo.lib.model.weather.cache

import android.content.Context
import java.io.File
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject
import rs.lib.RsSystemContext
import rs.lib.core.BuildFlags
import rs.lib.Log
import rs.lib.core.event.Event
import rs.lib.core.event.EventListener
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.deferrer.Controller
import rs.lib.time.Time
import rs.lib.action.DeferredAction
import rs.lib.concurrent.IOExecutor
import rs.lib.json.JsonFileWriteTask
import rs.lib.json.JsonUtil
import rs.lib.core.event.Signal
import rs.lib.util.GeneralUtil
import yo.lib.model.location.LocationInfoCollection
import yo.lib.model.location.LocationUtil
import yo.lib.model.location.StationInfo
import yo.lib.model.weather.WeatherDownloadTask
import yo.lib.model.weather.WeatherRequest
import yo.lib.model.weather.WeatherUpdater

class WeatherCache {
    /**
     * Dispatched after every handled download, success or error, by putRecord(record), and by the
     * other putRecord when notifyChange is true.
     */
    var onWeatherChange = Signal<Event>()
    @JvmField
    var onSaveTaskLaunch = Signal<Event>()
    /**
     * Keys come from createCacheKey. The concurrent map lets purgeRecords remove entries while
     * iterating its keys without a ConcurrentModificationException.
     */
    private val myRecordMap: MutableMap<String, WeatherCacheRecord> = ConcurrentHashMap()

    /**
     * The purge runs first, so expired records are dropped before findRecordsToSave collects
     * flagged ones.
     */
    private val onValidate = Runnable {
        purgeRecords()
        save()
    }

    /**
     * Built with the main-thread controller; invalidate() is called whenever a record has been
     * flagged for saving.
     */
    private val myValidateAction: DeferredAction
    /**
     * Non-null while a save task is running; save() and onSaveTaskFinish use it to decide whether
     * to start a new task.
     */
    private var myRunningSaveTask: Task? = null
    /**
     * Set when save() is called while a task is running; onSaveTaskFinish clears it and starts one
     * more pass.
     */
    private var myIsSavePending = false
    /**
     * Wall-clock milliseconds of the last purge; starting at 0 makes the first call purge.
     */
    private var myLastPurgeGmt: Long = 0

    init {
        val controller = RsSystemContext.geti().mainThreadController as Controller
        myValidateAction = DeferredAction(onValidate, "WeatherCache.validate", controller)
    }

    private fun purgeRecords() {
        GeneralUtil.processWorkerTasks()
        // Purge at most once a day
        if (System.currentTimeMillis() - myLastPurgeGmt < 24 * 60 * 60 * 1000) return
        Log.debug(LOG_TAG, "purgeRecords: ")
        var purgeCount = 0
        for (key in myRecordMap.keys) {
            val record = myRecordMap[key] as WeatherCacheRecord
            // Only requestId "forecast" gets the 5-day timeout; "current" and "nowcasting" records
            // use 24 hours.
            val timeoutMs = if ("forecast" == record.requestId) FORECAST_WEATHER_EXPIRATION_MS else CURRENT_WEATHER_EXPIRATION_MS
            // A record younger than its timeout is kept. For example, a current record downloaded
            // 30 hours ago exceeds 24 hours and is removed, while a forecast record of the same
            // age stays until 120 hours have passed.
            if (System.currentTimeMillis() - record.downloadTimeAsDate < timeoutMs) continue
            Log.debug(LOG_TAG, "purgeRecords: purging $key")
            myRecordMap.remove(key)
            purgeCount += 1
        }
        // Stamped even when nothing was removed, so the next purge waits another full day.
        myLastPurgeGmt = System.currentTimeMillis()
        Log.debug(LOG_TAG, "purgeRecords: purged $purgeCount. Record count ${myRecordMap.size}")
    }

    private fun save() {
        Log.debug(LOG_TAG, "WeatherCache.save()")
        val systemContext = RsSystemContext.geti()
        // myRunningSaveTask and myIsSavePending have no locking, so every change to them must
        // happen on the main thread.
        if (!systemContext.isMainThread()) throw RuntimeException("Not main thread")
        // Records flagged now keep their flag, so the restarted pass in onSaveTaskFinish writes
        // them.
        if (myRunningSaveTask != null) {
            log("save: Attempt to save while saving")
            myIsSavePending = true
            return
        }

        // findRecordsToSave clears the flags before the task starts, which is why the failure
        // branch below sets them again.
        val records = findRecordsToSave()
        val saveTask = SaveTask(records).apply {
            name = "myRunningSaveTask"
            onFinishSignal.add(onSaveTaskFinish)
            try {
                start()
            } catch (e: OutOfMemoryError) {
                // The records are flagged again, so a later save writes them
                Log.error("WeatherCache, save(), OutOfMemory")
                onFinishSignal.remove(onSaveTaskFinish)
                records.forEach { it.isSavePending = true }
                return
            }
        }
        // Recorded only after start() returned without OutOfMemoryError.
        myRunningSaveTask = saveTask
    }

    /**
     * Returns every record with isSavePending set and clears each flag as it goes. A record
     * flagged again during a running save is therefore picked up by the next pass.
     */
    private fun findRecordsToSave(): MutableList<WeatherCacheRecord> {
        val recordMap = myRecordMap
        val size = recordMap.size
        val result = ArrayList<WeatherCacheRecord>(size)
        recordMap.keys.forEach { key ->
            val record = recordMap[key] as WeatherCacheRecord
            if (record.isSavePending) {
                result.add(recordMap[key] as WeatherCacheRecord)
                record.isSavePending = false
            }
        }
        log("findRecordsToSave: total=${myRecordMap.size}, updated=${result.size}")
        return result
    }

    fun afterWeatherDownload(task: WeatherDownloadTask) {
        // Cancelled tasks are dropped without touching any record or dispatching an event.
        if (task.isCancelled) return

        val systemContext = RsSystemContext.geti()
        if (!systemContext.isMainThread()) throw RuntimeException("Not main thread")

        val request = task.request
        val locationId = request.locationId
        val requestId = request.requestId
        val providerId = request.providerId
        val json = task.json

        if (WeatherUpdater.TRACE) Log.debug("WeatherCache.update(), locationId=$locationId, requestId=$requestId, providerId=$providerId")

        val error = task.error
        if (error != null) {
            onWeatherDownloadError(task)
            return
        }

        // No error and no body: debug builds throw, other builds log. In both cases the cache
        // stays unchanged and no event is sent.
        if (json == null) {
            val txt = "url=${task.url}, error=$error, task.cancelled=${task.isCancelled}"
            if (BuildFlags.debug) {
                throw RuntimeException("WeatherCache.update(), response is null\n$txt")
            }
            Log.severe("WeatherCache.update(), response is null", txt)
            return
        }

        // A response without a "weather" object is reported to Crashlytics and ignored.
        val weatherJson = JsonUtil.getJson(json, "weather")
        if (weatherJson == null) {
            val txt = "weather is null, response...\n$json, response.data...\n${task.debugGetData()}\nurl=${task.url}"
            com.crashlytics.android.Crashlytics.logException(IllegalStateException(txt))
            return
        }
        onWeatherDownloadSuccess(request, json)
    }

    /**
     * getRecord is called with create set to true, so a missing record is built first. Any
     * existing weather data is kept; only the error, the download time and the station id change,
     * and the record is flagged for saving.
     */
    private fun onWeatherDownloadError(task: WeatherDownloadTask) {
        val request = task.request
        val e = task.error
        val gmt = Time.now()
        val record = getRecord(request, true)
        if (record != null) {
            record.error = e
            record.setDownloadTime(gmt)
            record.stationId = request.stationId
            record.isSavePending = true
        }
        myValidateAction.invalidate()
        // The event carries the providerId from the request, which may be null, not the server's
        // provider.
        onWeatherChange.dispatch(WeatherChangeEvent(request.locationId, request.requestId, request.providerId))
    }

    /**
     * Requires weather.provider.id in the response and throws IllegalStateException without it.
     * Station info is read only for "current" requests.
     */
    private fun onWeatherDownloadSuccess(request: WeatherRequest, response: JSONObject) {
        val requestId = request.requestId
        val locationId = request.locationId
        var weatherPart = JsonUtil.getJson(response, "weather")
        val providerPart = JsonUtil.getJson(weatherPart, "provider")
        val serverProviderId = JsonUtil.getString(providerPart, "id")
        var stationInfo: StationInfo? = null
        if (GeneralUtil.equalsNullSafe(requestId, "current")) {
            val stationJson = JsonUtil.getJson(weatherPart, "station")
            stationInfo = StationInfo.fromJson(stationJson)
        }
        if (serverProviderId == null) {
            com.crashlytics.android.Crashlytics.setString("request", request.toString())
            throw IllegalStateException("serverProviderId is null")
        }
        updateServerLocationInfo(request, serverProviderId, stationInfo)
        val providerId = request.resolveServerProviderId()
        val id = LocationUtil.normalizeIdNotNull(request.locationId)
        // A "current" response may also carry a "nowcasting" section. It is stored as its own
        // record under requestId "nowcasting", through a derived request that copies the original
        // providerId.
        if ("current" == requestId) {
            val currentWeatherRecord = CurrentWeatherRecord(id, requestId, providerId)
            currentWeatherRecord.readWeatherJson(weatherPart)
            updateCache(request, response, currentWeatherRecord)
            val nowcastingJson = JsonUtil.getJson(response, "nowcasting")
            if (nowcastingJson != null) {
                val nowcastingRequest = WeatherRequest(locationId, "nowcasting")
                nowcastingRequest.providerId = request.providerId
                val nowcastingRecord = ForecastWeatherRecord(id, "nowcasting", providerId)
                nowcastingRecord.readNowcastingJson(weatherPart, nowcastingJson)
                updateCache(nowcastingRequest, response, nowcastingRecord)
            }
        } else if ("forecast" == requestId) {
            val forecastWeatherRecord = ForecastWeatherRecord(id, requestId, providerId)
            forecastWeatherRecord.readForecastJson(weatherPart)
            val updateTimeGmt = forecastWeatherRecord.updateTime
            val currentTime = Time.now()
            // 2 days is 172,800,000 ms. An older forecast is only logged and is still cached.
            val daysMs = 2 * 24 * 60 * 60 * 1000

            if (currentTime - updateTimeGmt > daysMs) {
                Log.error("ForecastWeatherRecord update time is older than 2 days, updateTime=$updateTimeGmt, gmt=$currentTime")
            }
            updateCache(request, response, forecastWeatherRecord)
        } else {
            // Any requestId other than "current" or "forecast" is rejected after the location info
            // has already been updated.
            throw IllegalArgumentException("Unknown request type $requestId")
        }
        // One invalidation covers all records stored above, because updateCache calls putRecord
        // with markPending false.
        myValidateAction.invalidate()
        // The event carries the provider id sent by the server, while the records were keyed with
        // request.resolveServerProviderId().
        onWeatherChange.dispatch(WeatherChangeEvent(locationId, requestId, serverProviderId))
    }

    /**
     * Stamps the record with the current time and the server's maxAge, flags it for saving and
     * stores it. A response without "httpHeaders" stores nothing.
     */
    private fun updateCache(request: WeatherRequest, response: JSONObject, record: WeatherCacheRecord) {
        val gmt = Time.now()
        val httpHeaders = JsonUtil.getJson(response, "httpHeaders")
        if (httpHeaders == null) {
            Log.severe("WeatherCache.this.fillResponse(), httpHeaders missing")
            return
        }

        var maxAgeSec = -1
        // If reading maxAge throws NumberFormatException, expireAgeSec is left at -1.
        try {
            maxAgeSec = JsonUtil.getInt(httpHeaders, "maxAge")
        } catch (e: NumberFormatException) {
            Log.severe("WeatherCacheNodeAccess.getHttpCacheAgeSec(), maxAge missing")
        }
        // Clamped to one day; for example, a maxAge of 172800 is stored as 86400.
        if (maxAgeSec > MAX_AGE_LIMIT_SEC) {
            Log.severe("WeatherCache, maxAgeSec is too large", "maxAgeSec=$maxAgeSec")
            maxAgeSec = MAX_AGE_LIMIT_SEC
        }

        if (WeatherUpdater.TRACE) Log.debug("WeatherCache.update(), before record.setDownloadTime(), locationId=${request.locationId}, requestId=${request.requestId}, providerId=${request.providerId}, gmt=$gmt, gmt.toString()=${WeatherCacheRecord.downloadTimeToString(gmt)}")

        // Clears any earlier error and sets both the successful and the general download time to
        // the same instant.
        record.error = null
        record.setSuccessfulDownloadTime(gmt)
        record.expireAgeSec = maxAgeSec
        record.setDownloadTime(gmt)
        record.stationId = request.stationId
        record.isSavePending = true

        putRecord(request, record, false, false)
    }

    /**
     * Replaces any record under the key built from the normalized location id, the requestId and
     * the resolved provider id. markPending flags the record and schedules the validate action;
     * notifyChange dispatches an event with the normalized id.
     */
    fun putRecord(request: WeatherRequest, record: WeatherCacheRecord, markPending: Boolean, notifyChange: Boolean): WeatherCacheRecord {
        GeneralUtil.processWorkerTasks()
        val providerId = request.resolveServerProviderId()
        val id = LocationUtil.normalizeIdNotNull(request.locationId)
        val key = createCacheKey(id, request.requestId, providerId)
        myRecordMap.put(key, record)
        if (markPending) {
            record.isSavePending = true
            myValidateAction.invalidate()
        }

        if (notifyChange) {
            onWeatherChange.dispatch(WeatherChangeEvent(id, request.requestId, providerId))
        }
        return record
    }

    /**
     * Keys the record by its own fields, never flags it for saving, and always dispatches a change
     * event with the record's unnormalized locationId.
     */
    fun putRecord(record: WeatherCacheRecord) {
        GeneralUtil.processWorkerTasks()
        val id = LocationUtil.normalizeIdNotNull(record.locationId)
        val key = createCacheKey(id, record.requestId, record.providerId)
        myRecordMap.put(key, record)
        onWeatherChange.dispatch(WeatherChangeEvent(record.locationId, record.requestId, record.providerId))
    }

    /**
     * Stores the server-chosen provider only when the request named none, and the station info
     * only for "current" requests without a stationId. A location with no LocationInfo is logged
     * and skipped.
     */
    private fun updateServerLocationInfo(request: WeatherRequest, serverProviderId: String, stationInfo: StationInfo?) {
        val locationId = request.locationId
        val requestId = request.requestId
        val info = LocationInfoCollection.geti().get(locationId)
        if (info == null) {
            Log.error("WeatherManager.updateLocationInfo(), info missing, id=$locationId")
            return
        }
        val serverInfo = info.serverInfo

        if (GeneralUtil.equalsNullSafe("current", requestId)) {
            if (request.providerId == null) {
                serverInfo.setProviderId("current", serverProviderId)
            }

            if (request.stationId == null) {
                serverInfo.setStationInfo(stationInfo)
            }
        } else if (GeneralUtil.equalsNullSafe("forecast", requestId) && request.providerId == null) {
            serverInfo.setProviderId("forecast", serverProviderId)
        }
        // Changes are applied and a server delta is requested on the LocationInfo only when
        // serverInfo reports itself invalid.
        if (serverInfo.isInvalid) {
            if (WeatherUpdater.TRACE) Log.debug("WeatherCache.updateServerLocationInfo(), before serverInfo.apply(), locationId=$locationId")
            serverInfo.apply()
            info.requestDelta().server = true
            info.apply()
        }
    }

    /**
     * Must be called on the main thread. Returns the stored record if the key is present.
     * Otherwise it returns null when create is false; when create is true, it builds a record with
     * WeatherCacheRecordLoadTask.buildCacheRecord and stores it.
     */
    fun getRecord(request: WeatherRequest, create: Boolean): WeatherCacheRecord? {
        val providerId = request.resolveServerProviderId()
        val systemContext = RsSystemContext.geti()
        if (!systemContext.isMainThread()) throw RuntimeException("Not main thread")

        // The key is built from request.locationId as given, without the normalizeIdNotNull step
        // that both putRecord overloads apply.
        val id = createCacheKey(request.locationId, request.requestId, providerId)
        val map = myRecordMap
        if (map.containsKey(id)) {
            return map[id]
        }
        var result = map[id]
        if (result == null && create) {
            result = WeatherCacheRecordLoadTask.Companion.buildCacheRecord(request)
            map.put(id, result)
        }
        return result
    }

    /**
     * Loads through WeatherCacheRecordLoadTask without reading or writing myRecordMap. The
     * callback, if any, receives the task's record when the task finishes.
     */
    fun asyncRequestRecord(request: WeatherRequest, callback: WeatherCacheRecord.Callback?) {
        val cacheLoadTask = WeatherCacheRecordLoadTask(request)
        cacheLoadTask.onFinishCallback = object : Task.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                val record = cacheLoadTask.record
                callback?.run(record)
            }
        }
        cacheLoadTask.start()
    }

    /**
     * Detaches itself from the finished task. If a save was requested in the meantime, it starts a
     * new SaveTask with the records flagged since then; otherwise it clears myRunningSaveTask so
     * the next save() can start one.
     */
    private val onSaveTaskFinish: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            Log.debug("WeatherCache.onSaveTaskFinish()")
            myRunningSaveTask?.onFinishSignal?.remove(this)
            if (myIsSavePending) {
                myIsSavePending = false
                log("restarting save task ...")
                val records = findRecordsToSave()
                val saveTask = SaveTask(records)
                saveTask.run {
                    name = "myRunningSaveTask"
                    onFinishSignal.add(onSaveTaskFinish)
                    try {
                        start()
                    } catch (e: OutOfMemoryError) {
                        Log.error("WeatherCache, myRunningSaveTask.start(), OutOfMemory")
                        onFinishSignal.remove(onSaveTaskFinish)
                        // As in save(), the collected records are flagged again so a later pass
                        // still writes them.
                        records.forEach { it.isSavePending = true }
                        myRunningSaveTask = null
                        return
                    }
                }
                myRunningSaveTask = saveTask
            } else {
                myRunningSaveTask = null
            }
        }
    }

    /**
     * Builds one JsonFileWriteTask per record, each writing the record's JSON to
     * getCacheDir()/createCacheFileName(record) on the IOExecutor's executor. The snapshot is
     * taken from record.toJson() when the task is constructed.
     */
    private inner class SaveTask internal constructor(myRecords: List<WeatherCacheRecord>) : CompositeTask() {
        /**
         * Announces the launch before super.doStart() starts the child write tasks.
         */
        protected override fun doStart() {
            val e = TaskEvent(TaskEvent.LAUNCH)
            e.target = this
            onSaveTaskLaunch.dispatch(e)
            super.doStart()
        }

        init {
            val systemContext = RsSystemContext.geti()
            val androidContext = systemContext.context
            val length = myRecords.size
            for (i in 0..length - 1) {
                val record = myRecords[i]
                val cacheDir = getCacheDir(androidContext)
                val cacheKey = createCacheFileName(record)
                val saveDir = File(cacheDir, cacheKey)
                // Creates the weather directory before any child task writes into it.
                cacheDir.mkdirs()
                val file = saveDir.getAbsolutePath()
                val data: JSONObject = record.toJson()
                val task = JsonFileWriteTask(file, data)
                val executor = IOExecutor.geti()
                task.executor = executor.executor
                add(task)
            }
        }
    }

    private fun log(message: String) {
        Log.debug(LOG_TAG, message)
    }

    /**
     * A change event of type "change" naming which record key was affected.
     */
    class WeatherChangeEvent(var locationId: String, var requestId:String, var providerId: String?) : Event("change") {

    }

    companion object {
        const val CACHE_FILE_EXTENSION = ".json"
        /**
         * 24 hours is 86,400,000 ms, and the forecast timeout of 5 days below is 432,000,000 ms.
         */
        private const val CURRENT_WEATHER_EXPIRATION_MS = 24 * 60 * 60 * 1000L
        private const val FORECAST_WEATHER_EXPIRATION_MS = 5 * 24 * 60 * 60 * 1000L
        private val LOG_TAG = "WeatherCache"
        /**
         * 86,400 seconds, one day; the upper bound applied to a server's maxAge.
         */
        private val MAX_AGE_LIMIT_SEC = 24 * 60 * 60

        /**
         * Builds "<stripGn(locationId)>_<requestId>", adding "_<providerId>" only when a provider
         * is given. Keys with and without a provider therefore name different records.
         */
        fun createCacheKey(locationId:String, requestId:String, providerId:String?): String {
            var result = LocationUtil.stripGn(locationId) + "_" + requestId
            if (providerId != null) {
                result += "_" + providerId
            }
            return result
        }

        @JvmStatic
        fun createCacheFileName(locationId:String, requestId:String, providerId:String?): String {
            var result = createCacheKey(locationId, requestId, providerId)
            // If the key still starts with "gn:", every occurrence of "gn:" is removed. Both
            // branches append ".json".
            if (result.startsWith("gn:")) {
                result = result.replace("gn:", "") + CACHE_FILE_EXTENSION
            } else {
                result += CACHE_FILE_EXTENSION
            }
            return result
        }

        fun createCacheFileName(record: WeatherCacheRecord): String {
            return createCacheFileName(record.locationId, record.requestId, record.providerId)
        }

        @JvmStatic
        fun getCacheDir(context: Context): File {
            // The "weather" subdirectory of the app's cache directory, which Android may clear
            // when storage runs low.
            return File(context.cacheDir, "weather")
        }
    }
}
