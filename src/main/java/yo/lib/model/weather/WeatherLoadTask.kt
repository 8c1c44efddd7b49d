/*
 * Loads the weather for one WeatherRequest on the main thread. It reuses a fresh cache record,
 * follows a load already running for the same location, request and provider, or downloads anew.
 * doStart chooses between following that other task and reading the cache record.
 * onCacheRecordReady then either finishes or starts a WeatherDownloadTask, whose progress and
 * finish are passed on through listener fields. doFinish detaches every listener, cancels an
 * unfinished download, disposes the timeout timer and tells WeatherManager only when this task
 * registered itself. setTimeoutMs must be called before start for a timeout to apply, and zero
 * means no timeout.
 */
package yo.lib.model.weather

import com.crashlytics.android.Crashlytics
import org.json.JSONException
import org.json.JSONObject
import rs.lib.Log
import rs.lib.RsSystemContext
import rs.lib.WeatherError
import rs.lib.dates.LocaleStrings
import rs.lib.json.JsonUtil
import rs.lib.core.BuildFlags
import rs.lib.core.event.Event
import rs.lib.core.event.EventListener
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.time.Time
import rs.lib.core.time.Timer
import rs.lib.util.GeneralUtil
import yo.lib.model.weather.cache.WeatherCacheRecord
import yo.lib.model.weather.cache.WeatherCacheRecordLoadTask

class WeatherLoadTask(val request: WeatherRequest): Task() {
    /**
     * Set only in downloadWeather and cleared in doFinish, so it is non-null only while this task
     * owns a download.
     */
    var downloadTask: WeatherDownloadTask? = null
        private set
    private var myTimeoutTimer: Timer? = null
    /**
     * Non-null only while following another task; it also marks that this task never called
     * handleWeatherTaskLaunch, so doFinish skips handleWeatherTaskFinish.
     */
    private var myPendingTask: WeatherLoadTask? = null
    /**
     * Zero disables the timeout; startTimeoutTimer throws on zero, so every caller checks this
     * first.
     */
    private var myTimeoutMs: Long = 0

    private val onCacheRecordLoadFinish = object : Task.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            // The cache read can complete after this task was cancelled; its record is then
            // ignored.
            if (isCancelled) return
            val task = event.task as WeatherCacheRecordLoadTask
            val record = task.record
            onCacheRecordReady(record)
        }
    }

    private val onPendingLoadProgress = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            val e = value as TaskEvent
            progress(e.progress, e.total)
        }
    }

    private val onPendingLoadFinish = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            // Registered only while myPendingTask is set, and removed in doFinish before the field
            // is cleared, so the non-null assertion holds.
            val task: WeatherLoadTask = myPendingTask!!
            if (task.isCancelled) {
                // The followed task's outcome is mirrored: its cancellation cancels this task, its
                // error fails it, and its success completes it.
                if (isRunning) cancel()
                return
            }
            if (task.error != null) {
                errorFinish(task.error!!)
                return
            }
            done()
        }
    }

    init {
        // All callbacks run on the main thread, which doStart asserts.
        threadController = RsSystemContext.geti().mainThreadController
        name = "WeatherLoadTask, request=" + request.requestId
        label = LocaleStrings.get("Updating weather")
        // A missing clientItem is only reported to Crashlytics; the load still proceeds.
        if (request.clientItem == null) {
            Crashlytics.setString("request", "" + request.toString())
            Crashlytics.logException(IllegalStateException("clientItem missing"))
        }
    }

    override fun doNeed(): Boolean {
        if (request.ignoreLocalCache) return true
        val record = WeatherManager.geti().cache.getRecord(request, false)
        // A cached record that is updated and has no error makes the task unnecessary; for
        // example, an updated record with an error still returns true.
        return !(record != null && record.isUpdated && record.error == null)
    }

    override fun doStart() {
        log("doStart: %s", request)
        RsSystemContext.geti().assertMainThread()
        val task = WeatherManager.geti().findWeatherTask(request.locationId, request.requestId, request.providerId)
        if (task != null) {
            // A task for the same request is already running, follow it instead of loading again
            if (myTimeoutMs != 0L) {
                // The timeout also covers time spent waiting on the followed task.
                startTimeoutTimer()
            }
            myPendingTask = task
            task.onProgressSignal.add(onPendingLoadProgress)
            task.onFinishSignal.add(onPendingLoadFinish)
            return
        }
        // Registers this task so that later tasks with the same three ids find it and follow it
        // instead of loading again.
        WeatherManager.geti().handleWeatherTaskLaunch(this)
        val loadTask = WeatherCacheRecordLoadTask(request)
        loadTask.onFinishCallback = onCacheRecordLoadFinish
        // The cache read is asynchronous, and its record reaches onCacheRecordReady through
        // onCacheRecordLoadFinish.
        loadTask.start()
    }

    private fun onCacheRecordReady(record: WeatherCacheRecord?) {
        if (record != null) {
            var updated = record.isUpdated
            val downloadDelay = request.downloadDelay
            // A download made within downloadDelay counts as up to date
            if (!updated && downloadDelay != 0L) {
                val downloadDate = record.downloadTimeAsDate
                // Example: downloaded at T with downloadDelay 60000 and now at T+30000 makes the
                // record count as updated; a zero download time means no download is recorded, so
                // the delay is skipped.
                if (!Time.isZero(downloadDate) && Time.now() < downloadDate + downloadDelay) {
                    updated = true
                    Log.log("WeatherLoadTask, updated is true because of downloadDelay")
                }
            }
            // ignoreLocalCache forces a download even when the record is fresh and error-free.
            if (updated && record.error == null && !request.ignoreLocalCache) {
                done()
                return
            }
        }
        // Reached with no record or a stale or failed one; offline, the task fails with
        // noConnection instead of trying to download.
        if (!RsSystemContext.geti().isOnline) {
            errorFinish(WeatherError("noConnection", "No connection"))
            return
        }
        Log.log("WeatherLoadTask before downloadWeather(), ignoreLocalCache=${request.ignoreLocalCache}, record=${record}, error=${record?.error}, record.nextUpdateTime=${Time.formatDefault(record?.nextDownloadGmt ?: 0L)}, gmtNow=${Time.formatDefault(Time.now())}")
        downloadWeather()
    }

    private fun downloadWeather() {
        log("downloadWeather:")
        if (myTimeoutMs != 0L) {
            startTimeoutTimer()
        }
        val task = WeatherDownloadTask(request)
        // Links the download's construction stack to this task's, so a failure there traces back
        // to where this load was created.
        task.constructionStack!!.initCause(constructionStack)
        task.name = "WeatherDownloadTask from WeatherLoadTask, requestId=" + request.requestId
        task.onProgressSignal.add(onWeatherDownloadProgress)
        task.onFinishSignal.add(onWeatherDownloadFinish)
        downloadTask = task
        task.start()
    }

    override fun doFinish(e: TaskEvent) {
        log("doFinish")
        val downloadTask = downloadTask
        if (downloadTask != null) {
            downloadTask.onProgressSignal.remove(onWeatherDownloadProgress)
            downloadTask.onFinishSignal.remove(onWeatherDownloadFinish)
            // An unfinished download exists here when this task ends first, for example by timeout
            // or cancel, so it is stopped.
            if (!downloadTask.isFinished) {
                downloadTask.cancel()
            }
        }
        val timeoutTimer = myTimeoutTimer
        if (timeoutTimer != null) {
            timeoutTimer.signal.remove(onTimeout)
            timeoutTimer.dispose()
            myTimeoutTimer = null
        }
        val pendingTask = myPendingTask
        // Only a task that registered via handleWeatherTaskLaunch reports its finish to
        // WeatherManager; a follower just unsubscribes.
        if (pendingTask == null) {
            WeatherManager.geti().handleWeatherTaskFinish(e)
        } else {
            pendingTask.onProgressSignal.remove(onPendingLoadProgress)
            pendingTask.onFinishSignal.remove(onPendingLoadFinish)
            myPendingTask = null
        }
        // Cleared last, after the local copy was used to detach listeners.
        this.downloadTask = null
    }

    private val onWeatherDownloadProgress = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            if (isCancelled) return
            val e = value as TaskEvent
            progress(e.progress, e.total)
        }
    }

    private val onWeatherDownloadFinish = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            val task = (value as TaskEvent).task as WeatherDownloadTask
            checkWeather(task)
            // The cache is updated with the download result, error included, before this task
            // decides how to finish.
            WeatherManager.geti().cache.afterWeatherDownload(task)
            val error = task.error
            Log.log("WeatherLoadTask.onWeatherDownloadFinish(), success=${task.isSuccess}, url=${task.url}")
            if (error != null) {
                errorFinish(error)
                return
            }
            // An error is reported even after cancellation, but success completes the task only if
            // it was not cancelled.
            if (isCancelled) return
            done()
        }
    }

    private val onTimeout = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            Log.log("WeatherLoadTask.onTimeout()")
            // The timer can fire after the task has already finished; that late event is ignored.
            if (!isRunning) {
                return
            }
            val error = WeatherError("error", LocaleStrings.get("Update error"))
            error.setDetail("Timeout expired, ms=" + myTimeoutMs)
            errorFinish(error)
        }
    }

    // Debug-only validation of the forecast cloud and precipitation values
    private fun checkWeather(downloadTask: WeatherDownloadTask) {
        val json = downloadTask.json
        val url = downloadTask.url
        // In non-debug builds nothing is validated.
        if (!BuildFlags.debug) return
        // Only forecast responses carry the interval list that is checked.
        if ("forecast" == downloadTask.request.requestId) {
            val weather = JsonUtil.getObject(json, "weather")
            val weatherIntervals = JsonUtil.getObject(weather, "intervals", false)
            val intervals = JsonUtil.getArray(weatherIntervals, "interval", false)
            if (intervals == null) return
            val length = intervals.length()
            for (i in 0 until length) {
                val interval: JSONObject
                try {
                    // A non-object element logs the error and ends the whole check.
                    interval = intervals[i] as JSONObject
                } catch (e: JSONException) {
                    Log.error(e)
                    return
                }
                val cloudValue = JsonUtil.getString(JsonUtil.getObject(interval, "sky/clouds", false), "value")
                // Any cloud value outside the five accepted ones throws, with the request URL in
                // the message.
                if (cloudValue != null && !GeneralUtil.equalsNullSafe(cloudValue, "clear") && !GeneralUtil.equalsNullSafe(cloudValue, "fair") && !GeneralUtil.equalsNullSafe(cloudValue, "partlyCloudy") && !GeneralUtil.equalsNullSafe(cloudValue, "mostlyCloudy") && !GeneralUtil.equalsNullSafe(cloudValue, "overcast")) {
                    throw RuntimeException("unexpected cloud value, value=\"" + cloudValue + "\"" + "\n" + "url=" + url)
                }
                val precipitation: JSONObject? = JsonUtil.getObject(interval, "sky/precipitation", false)
                if (precipitation != null) {
                    val intensity = JsonUtil.getString(precipitation, "intensity")
                    // Precipitation intensity is checked the same way, against four accepted
                    // values.
                    if (intensity != null && !GeneralUtil.equalsNullSafe(intensity, "unknown") && !GeneralUtil.equalsNullSafe(intensity, "heavy") && !GeneralUtil.equalsNullSafe(intensity, "regular") && !GeneralUtil.equalsNullSafe(intensity, "light")) {
                        throw RuntimeException("unexpected intensity value, value=\"" + intensity + "\"" + "\n" + "url=" + url)
                    }
                }
            }
        }
    }



    private fun startTimeoutTimer() {
        val timeoutMs = myTimeoutMs
        if (timeoutMs == 0L) {
            throw RuntimeException("myTimeoutMs is 0")
        }
        // The timer is created on first use and reused afterwards.
        val timer = if (myTimeoutTimer == null) {
            Timer(timeoutMs, 1).also { myTimeoutTimer = it }
        } else myTimeoutTimer!!
        timer.signal.add(onTimeout)
        // Reset before start, so the countdown restarts from the full timeoutMs.
        timer.reset()
        timer.start()
    }

    fun setTimeoutMs(timeoutMs: Long) {
        // Read in doStart and downloadWeather, so it takes effect only if set before start.
        myTimeoutMs = timeoutMs
    }

    override fun toString(): String = "[WeatherLoadTask] ${request.toString()}, uin=${uin}"

    companion object {
        private const val DEFAULT_TIMEOUT = 0L
    }
}
