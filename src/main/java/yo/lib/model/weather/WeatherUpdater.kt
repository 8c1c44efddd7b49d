/*
 * Keeps weather data for one location fresh by deciding on the main thread when to start the next
 * download and retrying failed ones. setRequest and setEnabled lead into validate, which either
 * waits on a running WeatherLoadTask or asks the cache for a record asynchronously. The cache
 * callbacks pass that record to validateStep2, which either arms the timer or calls sendRequest,
 * and every task finish, timer tick, screen-on, connectivity change and internet-lock change runs
 * validate again. Retry state and a guard that throws when validate runs too often are shared by
 * all these paths, and all of them except dispose must run on the main thread.
 */
package yo.lib.model.weather

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager

import com.crashlytics.android.Crashlytics

import rs.lib.RsSystemContext
import rs.lib.Log
import rs.lib.core.event.Event
import rs.lib.core.event.EventListener
import rs.lib.mp.task.TaskEvent
import rs.lib.deferrer.Controller
import rs.lib.core.time.Timer
import rs.lib.time.Time
import rs.lib.network.InternetAccessLock

import yo.lib.model.location.Location
import yo.lib.model.weather.cache.WeatherCacheRecord

class WeatherUpdater(location: Location) {
    /**
     * Copied onto the request in sendRequest; when the location is the main geo location, it also
     * routes the cache result through the best-transient-record lookup.
     */
    @JvmField
    var background = false
    /**
     * Created on first use; its delay is overwritten through setDelay before every start, and each
     * tick runs validate.
     */
    private val myTimer by lazy { Timer(1000) }
    /**
     * Only dispose checks this controller, because dispose may run off the main thread; every
     * other entry point checks the main thread.
     */
    private val myThreadController: Controller = location.threadController
    private var myWeatherLoadTask: WeatherLoadTask? = null
    /**
     * Counts consecutive failures from the same error source and selects the retry interval in
     * validateStep2; a success or a change of error source restarts it.
     */
    private var myRetryCount = 0
    /**
     * Start of the current guard window in validate; together with the next field, it limits how
     * many validate calls can happen within INFINITE_LOOP_CHECK_SECONDS.
     */
    private var myInifiniteLoopCheckStart: Long = 0
    private var myInfiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT
    /**
     * Collects every log line written by log; validate clears it when a new guard window starts
     * and sends its tail to Crashlytics when the guard fires.
     */
    private var infiniteLoopLog = ""
    /**
     * Remembered between task finishes and cache records so that a different error kind restarts
     * the retry sequence at the first interval.
     */
    private var myLastErrorSource = ERROR_SOURCE_NO

    private var myServerRetryIntervals = DEFAULT_SERVER_RETRY_INTERVALS

    var name: String? = null

    private var myIsEnabled = false
    /**
     * Set right away on the caller's thread by dispose, so callbacks that are already queued on
     * the main thread see it and return.
     */
    var myIsDisposed = false
    private var myIsConnectionDetectionSupported = true
    private var myIsConnected = false

    /**
     * Used only to build the message for the OutOfMemoryError in sendRequest.
     */
    private var debugRequestsCount = 0L
    private var debugInitTime: Long = System.currentTimeMillis()

    /**
     * Runs when the task this updater listens to ends; it updates the retry bookkeeping from the
     * task's error and then usually validates again.
     */
    private val onWeatherTaskFinish = object: EventListener<Event> {
        override fun onEvent(event: Event?) {
            RsSystemContext.geti().mainThreadController.checkThread()
            if (TRACE) log("WeatherUpdater.onWeatherTaskFinish(), name=$name, request...\n$myRequest")
            val task = (event as TaskEvent).task as WeatherLoadTask
            task.onFinishSignal.remove(this)
            myWeatherLoadTask = null

            // A cancelled task leaves the retry count and the last error source unchanged.
            if (task.isCancelled()) {
                if (TRACE) log("WeatherUpdater.onWeatherTaskFinish(), task.isCancelled()")
                validate()
                return
            }

            var errorId: String? = null
            val error = task.error
            if (error != null) {
                errorId = error.id
                log("errorId=$errorId")
            }

            val errorSource = findErrorSource(errorId)
            // Success, or a lost connection that the connectivity broadcast can report, restarts
            // the count; any other error increments it. Two UnknownHostException failures in a row
            // give 1 and then 2, while a switch to another error kind gives 0 and then 1.
            if (errorSource == ERROR_SOURCE_NO || errorSource == ERROR_SOURCE_NO_CONNECTION && myIsConnectionDetectionSupported) {
                myRetryCount = 0
            } else {
                if (myLastErrorSource != errorSource) {
                    myRetryCount = 0
                }
                myRetryCount++
            }
            myLastErrorSource = errorSource

            // without connection, validation waits for the connectivity broadcast
            if (errorSource != ERROR_SOURCE_NO_CONNECTION ) {
                if (TRACE && errorSource != ERROR_SOURCE_NO) {
                    log("WeatherUpdater.onWeatherTaskFinish(), errorSource=$errorSource")
                }
                validate()
            }
        }
    }

    /**
     * Timer listener; the timer is armed by validateStep2 or OnBestWeatherRecordReady with the
     * delay until the next download is due.
     */
    private val tick = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            if (TRACE) log("WeatherUpdater.tick(), name=$name")
            RsSystemContext.geti().mainThreadController.checkThread()
            validate()
        }
    }

    /**
     * Registered only while enabled; screen-on revalidates straight away, and connectivity changes
     * go through onConnectivityAction.
     */
    private val myBroadcastReceived = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == Intent.ACTION_SCREEN_ON) {
                if (TRACE) log("WeatherUpdater, onScreenOn()")
                validate()
                return
            }
            if (action == ConnectivityManager.CONNECTIVITY_ACTION) {
                onConnectivityAction(context)
            }
        }
    }

    /**
     * Without connection detection, every connectivity broadcast clears the retry count and
     * validates. With detection, only a real change between connected and disconnected counts, and
     * a reconnect starts the retry intervals from the beginning.
     */
    private fun onConnectivityAction(context: Context) {
        if (!myIsConnectionDetectionSupported) {
            myRetryCount = 0
            if (TRACE) log("WeatherUpdater.onConnectivityAction(), not supported")
            validate()
            return
        }
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo
        val connected = activeNetwork != null && activeNetwork.isConnected
        // Duplicate broadcasts that report the same state are ignored, so they trigger no
        // validate.
        if (myIsConnected == connected) return
        if (TRACE) log("WeatherUpdater.onConnectivityAction(), connected=" + connected + ", name=" + name + ", activeNetwork=" + activeNetwork + ", extraInfo=" + activeNetwork?.extraInfo)
        myIsConnected = connected
        if (connected) myRetryCount = 0
        log("WeatherUpdater.onConnectivityAction(), end")
        validate()
    }

    private val onInternetAccessLockChange = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            log("WeatherUpdater.onInternetAccessLockChange()")
            validate()
        }
    }

    /**
     * Assigned once in init from the non-null constructor argument.
     */
    private val myLocation: Location?

    internal lateinit var myRequest: WeatherRequest

    init {
        myLocation = location
    }

    /**
     * Only the flag is set synchronously. Listener removal and receiver unregistering are posted
     * to the main thread, where setMainEnabled(false) undoes registration only if the updater was
     * enabled.
     */
    fun dispose() {
        myThreadController.checkThread()
        myIsDisposed = true
        RsSystemContext.geti().mainThreadController.post {
            setMainEnabled(false)
            if (myWeatherLoadTask != null) {
                myWeatherLoadTask!!.onFinishSignal.remove(onWeatherTaskFinish)
                myWeatherLoadTask = null
            }
        }
        if (TRACE) log("WeatherUpdater.dispose(), name=$name")
    }

    /**
     * Runs the switch on the main thread; after dispose, enabling again is ignored.
     */
    fun setEnabled(b: Boolean) = RsSystemContext.geti().mainThreadController.execute {
        if (myIsDisposed) return@execute
        setMainEnabled(b)
    }

    /**
     * Must be called on the main thread and does nothing when the state is unchanged. This keeps
     * registerReceiver and unregisterReceiver strictly paired, so the receiver is never
     * unregistered twice.
     */
    fun setMainEnabled(b: Boolean) {
        RsSystemContext.geti().mainThreadController.checkThread()
        if (TRACE) log("WeatherUpdater.validate(), run(), b=$b, name=$name")
        val systemContext = RsSystemContext.geti()
        val context = systemContext.context
        if (myIsEnabled == b) return
        myIsEnabled = b
        if (!b) {
            myTimer.stop()
            myTimer.onTick.remove(tick)
            context.unregisterReceiver(myBroadcastReceived)
            InternetAccessLock.onChange.remove(onInternetAccessLockChange)
            return
        }
        myTimer.onTick.add(tick)
        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        filter.addAction(Intent.ACTION_SCREEN_ON)
        context.registerReceiver(myBroadcastReceived, filter)
        // The connection state is read again on each enable because broadcasts are not received
        // while disabled; without detection support, the updater assumes a connection.
        myIsConnected = RsSystemContext.geti().isNetworkConnected()
        if (!myIsConnectionDetectionSupported) {
            myIsConnected = true
        }
        InternetAccessLock.onChange.add(onInternetAccessLockChange)
        validate()
    }

    /**
     * Decides the next action: return early, wait for a running or shared task, or ask the cache
     * for a record. Each call first counts against the guard; after a call that resets the window,
     * the 50th further call within 5000 ms throws.
     */
    private fun validate() {
        // handle possible infinite loop
        RsSystemContext.geti().checkMainThread()
        val ms = System.currentTimeMillis()
        val dif = ms - myInifiniteLoopCheckStart
        // A negative difference means the wall clock moved backwards, and this is treated like an
        // expired window.
        if (dif > INFINITE_LOOP_CHECK_SECONDS * 1000 || dif < 0) {
            if (TRACE) log("myInifiniteLoopCheckStart reset, name=$name")
            myInifiniteLoopCheckStart = ms
            myInfiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT
            infiniteLoopLog = ""
        } else {
            myInfiniteLoopCounter--
            if (TRACE) log("c=" + myInfiniteLoopCounter + ", myInifiniteLoopCheckStart=" + Time.formatDefault(myInifiniteLoopCheckStart) + ", ms=" + ms)
            if (myInfiniteLoopCounter == 0) {
                Crashlytics.setString("name", name)
                Crashlytics.setString("myRequest", "" + myRequest)
                Crashlytics.setString("myInifiniteLoopCheckStart", Time.formatDefault(myInifiniteLoopCheckStart))
                Crashlytics.setLong("ms", ms)
                var text = infiniteLoopLog
                // Crashlytics gets only the last 1018 characters. For a 1500-character log, cut10
                // is 482 and the substring runs from 482 to 1500, prefixed with "[cut]".
                if (text.length > 1018) {
                    val cut10 = Math.max(0, text.length - 1018)
                    text = "[cut]" + text.substring(cut10, cut10+1018)
                }
                Crashlytics.setString("loopLog", text)
                throw RuntimeException("Infinite loop")
            }
        }
        if (TRACE) log("WeatherUpdater.validate(), name=$name, running=$myIsEnabled, name=$name, myWeatherLoadTask=$myWeatherLoadTask")
        if (!myIsEnabled) {
            if (TRACE) log("skip a")
            return
        }
        if (InternetAccessLock.isLocked()) {
            return
        }
        // Nothing can be scheduled until setRequest has supplied a request at least once.
        if (!::myRequest.isInitialized) return
        if (TRACE) log("validate(), request...\n$myRequest")
        if (TRACE) log("skip c")

        val locationId = myRequest.locationId
        val requestId = myRequest.requestId
        val providerId = myRequest.providerId

        // Any pending tick is cancelled before a new decision; each path that schedules a later
        // download restarts the timer itself.
        myTimer.stop()

        // While a task is running, its finish listener will call validate again.
        if (myWeatherLoadTask != null) {
            if (TRACE) log("skip d")
            return
        }
        // A task already running in WeatherManager for the same location, request and provider is
        // joined instead of starting a duplicate download; such a task must not be finished yet.
        val weatherLoadTask = WeatherManager.geti().findWeatherTask(locationId, requestId, providerId)
        if (weatherLoadTask != null) {
            if (weatherLoadTask.isFinished()) {
                throw IllegalStateException("Task is already finished")
            }
            weatherLoadTask.onFinishSignal.add(onWeatherTaskFinish)
            myWeatherLoadTask = weatherLoadTask
            if (TRACE) log("skip e")
            return
        }
        val cache = WeatherManager.geti().cache
        // The lookup is asynchronous; the updater may be disabled or disposed before
        // OnCacheRecordReady runs, and that callback checks for this.
        cache.asyncRequestRecord(myRequest, OnCacheRecordReady())
    }

    /**
     * Turns a cache record into an action: a forced download when the record came from another
     * provider or station, or carries a download time in the future; a retry time when the record
     * holds an error; otherwise the download time plus the record's own interval.
     */
    private fun validateStep2(record: WeatherCacheRecord) {
        val locationId = myRequest.locationId
        val requestId = myRequest.requestId

        val gmtNow = Time.now()
        if (TRACE) log("record.getDownloadTime()=" + record.downloadTime)
        // The flag is cleared on each pass and set again only on the forced paths that must skip
        // the local cache.
        myRequest.setIgnoreLocalCache(false)
        // A record with an error must also carry the time of the failed download, because that
        // time is the base for the retry delay.
        if (record.downloadTime == null && record.error != null) {
            Crashlytics.setString("error", "" + record.error)
            throw IllegalStateException("record.downloadTime is null, but error is not")
        }
        Crashlytics.setString("record.getDownloadTime()", record.downloadTime)
        Crashlytics.setString("error", "" + record.error)
        var retryIntervalSec = 0L
        var downloadTime = 0L
        var nextDownloadGmt = 0L
        // Inside this block, return@run moves on to scheduling with the values computed so far,
        // while a plain return leaves validateStep2 after a forced sendRequest.
        run {
            if (record.downloadTime != null) {
                val intervalSec = record.nextDownloadIntervalSec
                val cacheProviderId = record.providerId
                val cacheStationId = record.stationId
                if (cacheProviderId != myRequest.resolveServerProviderId() || cacheStationId != myRequest.stationId) {
                    // we have downloaded from one provider/location and now have another one
                    if (TRACE) {
                        var message = "before sendRequest(), "
                        message += "cacheProviderId=" + cacheProviderId + ", myRequest.providerId=" + myRequest.providerId
                        message += ", cacheStationId=" + cacheStationId + ", myRequest.stationId=" + myRequest.stationId
                        log(message)
                    }
                    Crashlytics.setString("cacheProviderId", cacheProviderId)
                    Crashlytics.setString("cacheStationId", cacheStationId)
                    Crashlytics.setString("myRequest.resolveServerProviderId()", myRequest.resolveServerProviderId())
                    Crashlytics.setString("myRequest.stationId", myRequest.stationId)
                    myRequest.setIgnoreLocalCache(true)
                    sendRequest()
                    return
                }
                downloadTime = record.downloadTimeAsDate
                // A download time that cannot be read counts as now, so the record is treated as
                // just downloaded.
                if (downloadTime == 0L) {
                    downloadTime = Time.now()
                    log("WeatherUpdater.getNextDownloadGmt(), downloadTime missing")
                }
                // if download error
                val error = record.error
                if (error != null) {
                    log("WeatherUpdater, locationId=$locationId, requestId=$requestId, node.error...\n$error")
                    val errorSource = findErrorSource(error.id)
                    // A new error source restarts the count here without incrementing it;
                    // onWeatherTaskFinish does the incrementing.
                    if (myLastErrorSource != errorSource) {
                        myRetryCount = 0
                        myLastErrorSource = errorSource
                    }
                    // DNS failures use the LAN table; every other error uses the server table,
                    // which setServerRetryIntervals can replace.
                    val intervals = if (errorSource == ERROR_SOURCE_LAN) {
                        LAN_RETRY_INTERVALS
                    } else {
                        myServerRetryIntervals
                    }
                    // Counts 0 and 1 both use the first entry, and count n uses entry n-1, capped
                    // at the last entry. With the default server table, count 3 gives 60 s and
                    // count 10 gives 1800 s.
                    retryIntervalSec = (if (myRetryCount == 0) {
                        intervals[0]
                    } else {
                        var index = myRetryCount - 1
                        if (index > intervals.size - 1) {
                            index = intervals.size - 1
                        }
                        intervals[index]
                    }).toLong()
                    log("WeatherUpdater, RETRY. myRetryCount=" + myRetryCount + ", intervalSec=" + retryIntervalSec + ", name=" + name + ", lastTime=" + downloadTime)
                    nextDownloadGmt = downloadTime + retryIntervalSec * 1000
                    return@run
                }
                // A download time later than now cannot be trusted, so the data is downloaded
                // again, skipping the local cache.
                if (downloadTime > gmtNow) {
                    log("before sendRequest(), downloadTime.getTime() > gmtNow.getTime(), downloadTime=" + Time.formatDefault(downloadTime) + ", gmtNow=" + Time.formatDefault(gmtNow) + ", record.downloadTime=" + record.downloadTime + ", locationId=" + locationId + ", requestId=" + requestId)
                    myRequest.setIgnoreLocalCache(true)
                    sendRequest()
                    return
                }
                nextDownloadGmt = downloadTime + intervalSec * 1000
            }
        }

        // The value is still 0 only when the record had no download time, and then a download is
        // started at once.
        if (nextDownloadGmt == 0L) {
            if (TRACE) log("WeatherUpdater.validate(), nextDownloadGmt is null, before sendRequest()")
            sendRequest()
            return
        }
        // If the data was downloaded at 10:00 with a 30-minute interval and it is now 10:20, the
        // delay is 600000 ms.
        val delay = nextDownloadGmt - gmtNow
        if (TRACE) {
            var message = "WeatherUpdater.validate(), name=" + name + ", delay=" + delay / 1000 / 60 + " min, delay=" + delay
            message += ", nextDownloadGmt=" + Time.formatDefault(nextDownloadGmt)
            message += ", gmt=" + Time.formatDateTime(Time.now())
            message += ", downloadTime=" + Time.formatDefault(downloadTime) + ", downloadTimeText=" + record.downloadTime + ", httpCacheAgeSec=0"
            log(message)
        }
        // An overdue record is refreshed at once, skipping the local cache so the stale entry is
        // not returned again.
        if (delay <= 0) {
            log("delay <= 0, sendRequest(), delay=" + delay)
            if (TRACE) log("WeatherUpdater.validate(), before sendRequest() because delay <= 0, delay=" + delay)
            myRequest.setIgnoreLocalCache(true)
            sendRequest()
            return
        }
        myTimer.setDelay(delay)
        myTimer.start()
    }

    /**
     * Receives the cache lookup result; a null record means nothing is cached, and this leads to
     * an immediate download.
     */
    private inner class OnCacheRecordReady : WeatherCacheRecord.Callback {

        override fun run(record: WeatherCacheRecord?) {
            if (myLocation == null) return
            if (!myIsEnabled || myIsDisposed) return
            if (TRACE) log("WeatherUpdater.OnCacheRecordReady(), record.providerId=" + record?.providerId + ", myRequest.providerId=" + myRequest.providerId)

            // For the main geo location while in the background, another location's recent record
            // may already cover this request, so the location manager is asked for the best
            // transient record first.
            if (myLocation!!.isMainGeoLocation() && background) {
                val locationManager = myLocation!!.locationManager
                val weatherRequestId = myRequest.requestId
                if (TRACE) log("WeatherUpdater.OnCacheRecordReady(), before findBestTransientWeatherRecord()")
                locationManager.findBestTransientWeatherRecord(true, weatherRequestId,  OnBestWeatherRecordReady(record))
            } else if (record == null) {
                log("WeatherUpdater, record is null")
                sendRequest()
            } else {
                // move forward to next step
                validateStep2(record)
            }
        }
    }

    /**
     * Holds the record from this updater's own cache lookup as the fallback when the best
     * transient record is missing or not updated.
     */
    private inner class OnBestWeatherRecordReady(private val myRecord: WeatherCacheRecord?) : WeatherCacheRecord.Callback {

        override fun run(record: WeatherCacheRecord?) {
            if (!myIsEnabled || myIsDisposed) return
            // The best record is used only when it is marked updated; otherwise the updater's own
            // cache record is used.
            var record = if (record != null && record.isUpdated) record else myRecord
            if (record == null) {
                log("WeatherUpdater, best-record is null")
                sendRequest()
                return
            }
            var nextUpdateGmt: Long
            val gmtNow = Time.now()
            if (TRACE) log("WeatherUpdater.OnBestWeatherRecordReady(), bestWeatherRecord=" + record)
            var updated = record.isUpdated
            val downloadGmt = record.downloadTimeAsDate
            nextUpdateGmt = downloadGmt + record.nextDownloadIntervalSec * 1000
            if (TRACE) rs.lib.Log.log("updated=" + updated + ", downloadDelay=" + myRequest.downloadDelay)
            // A request downloadDelay extends how long a record counts as fresh. If the data was
            // downloaded at 10:00 with a 15-minute downloadDelay and it is now 10:05, the record
            // counts as updated and the timer fires in 10 minutes.
            if (!updated && myRequest.downloadDelay != 0L && !Time.isZero(downloadGmt)) {
                nextUpdateGmt = downloadGmt + myRequest.downloadDelay
                if (gmtNow < nextUpdateGmt) {
                    rs.lib.Log.log("WeatherUpdater, updated is true because of downloadDelay")
                    updated = true
                }
            }
            // Fresh data only arms the timer; stale data falls through to validateStep2.
            if (updated) {
                if (downloadGmt == 0L) {
                    throw IllegalStateException("downloadGmt is NaN")
                }
                var delay = nextUpdateGmt - gmtNow
                if (TRACE) {
                    log("WeatherUpdate, Deferring because bestWeatherRecord is updated, delay=" + delay / 1000 + " sec, bestWeatherRecord.locationId=" + record.locationId)
                    if (delay < 0) {
                        Crashlytics.setLong("delay", delay)
                        Crashlytics.setString("gmtNow", Time.formatDefault(gmtNow))
                        Crashlytics.setString("downloadGmt", Time.formatDefault(downloadGmt))
                        Crashlytics.setString("nextDownloadGmt", Time.formatDefault(nextUpdateGmt))
                        Crashlytics.setLong("bestWeatherRecord.getExpireAgeSec()", record.expireAgeSec.toLong())
                        Crashlytics.logException(IllegalStateException("WeatherUpdater, delay < 0"))
                        delay = 5 * 60 * 1000L
                    }
                }
                // A due time already in the past is pushed 300000 ms ahead; in trace mode, the
                // same case is also reported to Crashlytics above.
                if (delay < 0) delay = 5 * 60 * 1000L
                myTimer.setDelay(delay)
                myTimer.start()
                return
            }
            validateStep2(record)
        }
    }

    /**
     * Starts a new WeatherLoadTask for the current request. The finish listener is attached and
     * myWeatherLoadTask is set before start, so validate waits on this task and its end is always
     * handled.
     */
    private fun sendRequest() {
        RsSystemContext.geti().mainThreadController.checkThread()
        if (TRACE) log("WeatherUpdater.sendRequest(), name=$name, request...\n$myRequest, retryCount=$myRetryCount")
        debugRequestsCount++
        myRequest.background = background
        myRequest.clientItem = myLocation!!.clientItem
        val task = WeatherLoadTask(myRequest)
        task.name += ", from WeatherUpdater.sendRequest(), thread=" + Thread.currentThread()
        myWeatherLoadTask = task
        task.onFinishSignal.add(onWeatherTaskFinish)
        try {
            task.start()
        }
        catch (e: OutOfMemoryError) {
            var message = "Looks like too many download threads"
            message += ", requestCount=" + debugRequestsCount
            message += ", lifeTime=" + (System.currentTimeMillis() - debugInitTime).toDouble() / 3600000 + " hours"
            message += "\ncaused by " + android.util.Log.getStackTraceString(e)
            throw RuntimeException(message)
        }

    }

    /**
     * A null id means success, UnknownHostException maps to LAN, "noConnection" maps to no
     * connection, and every other id maps to unknown.
     */
    private fun findErrorSource(errorId: String?): Int {
        if (errorId == null) return ERROR_SOURCE_NO
        if (errorId == "java.net.UnknownHostException") return ERROR_SOURCE_LAN
        return if (errorId == "noConnection") ERROR_SOURCE_NO_CONNECTION else ERROR_SOURCE_UNKNOWN
    }

    /**
     * Runs on the main thread. Changing the location, provider or station restarts the retry count
     * and the guard window, while any other change keeps them; the request is replaced in both
     * cases and validated.
     */
    fun setRequest(request: WeatherRequest) = RsSystemContext.geti().mainThreadController.execute {
            if (::myRequest.isInitialized && (myRequest.locationId != request.locationId || myRequest.providerId != request.providerId || myRequest.stationId != request.stationId)) {
                // it is a different request, reset retry count
                myRetryCount = 0
                myInifiniteLoopCheckStart = System.currentTimeMillis()
                myInfiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT
                if (TRACE) rs.lib.Log.log("setRequest(), myInifiniteLoopCheckStart=" + Time.formatDefault(myInifiniteLoopCheckStart) + ", myInfiniteLoopCounter=" + myInfiniteLoopCounter)
            }
            myRequest = request
            if (TRACE) log("WeatherUpdater.setRequest(), main thread, locationId=" + request.locationId)
            validate()
        }

    /**
     * validateStep2 always reads the first entry, so the array needs at least one element.
     */
    fun setServerRetryIntervals(intervals: IntArray) {
        RsSystemContext.geti().mainThreadController.checkThread()
        myServerRetryIntervals = intervals
    }

    /**
     * Switching detection on reads the real network state; switching it off assumes a connection,
     * as setMainEnabled does.
     */
    fun setConnectionDetectionSupported(b: Boolean) {
        RsSystemContext.geti().mainThreadController.checkThread()
        if (myIsConnectionDetectionSupported == b) return
        myIsConnectionDetectionSupported = b
        myIsConnected = if (b) RsSystemContext.geti().isNetworkConnected() else true
    }

    /**
     * Besides forwarding to the shared log, appends a time-stamped copy of the line to the buffer
     * that validate reports when its guard fires.
     */
    private fun log(message: String) {
        rs.lib.Log.log(message)
        val b = StringBuffer()

        val r = Time.localNow()
        b.append(Time.formatTime(r)).append(".").append(r % 1000).append(" ").append(message).append("\n")
        infiniteLoopLog += b
    }


    companion object {
        @JvmField
        var TRACE = false
        /**
         * Error kinds returned by findErrorSource and compared in the retry logic.
         */
        private val ERROR_SOURCE_NO = -1
        private val ERROR_SOURCE_UNKNOWN = 0
        private val ERROR_SOURCE_LAN = 1
        private val ERROR_SOURCE_NO_CONNECTION = 2
        /**
         * Retry delays in seconds, used in the order of myRetryCount, with the last entry repeated
         * once the count runs past the end.
         */
        private val LAN_RETRY_INTERVALS = intArrayOf(1, 1, 5, 10, 20, 60, 5 * 60)
        private val DEFAULT_SERVER_RETRY_INTERVALS = intArrayOf(5, 10, 60, 5 * 60, 15 * 60, 30 * 60)
        @JvmField
        var LONG_CURRENT_RETRY_INTERVALS = intArrayOf(5 * 60, 10 * 60, 15 * 60, 30 * 60)
        @JvmField
        var LONG_FORECAST_RETRY_INTERVALS = intArrayOf(10 * 60, 20 * 60, 40 * 60)

        /**
         * The validate guard allows 50 calls within a 5-second window.
         */
        private val INFINITE_LOOP_CHECK_COUNT = 50
        private val INFINITE_LOOP_CHECK_SECONDS = 5
    }
}
