/*
 * Loads current weather for locations on demand and reports when each load finishes. loadWeather
 * creates a WeatherLoadTask keyed by location id and adds it to one shared LoadQueue. When a task
 * finishes while its id is still tracked, changeSignal fires with that id. Results are always read
 * back from the weather cache rather than the task. getWeatherInfo turns the cached weather into a
 * formatted temperature and a day or night icon, judged by sun elevation at the location.
 * resetFailedOrAndOutdatedResults and removeWeather drop entries so a later loadWeather can start
 * over, and dispose cancels everything.
 */
package yo.host.ui.location.organizer.weather

import rs.lib.Log
import rs.lib.core.event.Signal
import rs.lib.l.astro.MoonPhaseCalculator
import rs.lib.mp.task.LoadQueue
import rs.lib.time.Time
import rs.lib.util.GeneralUtil
import yo.host.Host
import yo.lib.gl.ui.weather.WeatherIconPicker
import yo.lib.model.location.LocationInfo
import yo.lib.model.location.LocationInfoCollection
import yo.lib.model.weather.WeatherLoadTask
import yo.lib.model.weather.WeatherManager
import yo.lib.model.weather.WeatherUtil
import yo.lib.model.weather.cache.CurrentWeatherRecord
import yo.lib.model.weather.cache.WeatherCacheRecord
import yo.widget.WidgetIconSets

class WeatherLoadController {
    val changeSignal = Signal<String>()
    /**
     * Maps a location id to its task. Entries stay after the task finishes, so a present key means
     * loading or loaded, and loadWeather will not start another one.
     */
    private val tasks = HashMap<String, WeatherLoadTask>()
    /**
     * Null while no queue is running. onAllTasksFinished clears it, so the next load creates and
     * starts a fresh queue.
     */
    private var loadQueue: LoadQueue? = null
    /**
     * A single calculator is reused, and isNight moves it to the requested time on each call.
     */
    private val mySunMoonStateComputer: MoonPhaseCalculator by lazy {
        MoonPhaseCalculator()
    }

    private val iconPicker = WeatherIconPicker()

    fun dispose() {
        Log.d(TAG, "dispose")
        // Listeners are removed before cancel, so no finish callback reaches this controller or
        // its observers afterwards.
        changeSignal.removeAll()
        for (task in tasks.values) {
            task.onFinishSignal.removeAll()
            task.cancel()
        }
        tasks.clear()
    }

    fun isLoading(locationId: String): Boolean {
        GeneralUtil.processWorkerTasks()
        val task = tasks[locationId]
        return task != null && !task.isFinished
    }

    /**
     * Removes finished tasks whose results failed or whose cached weather is not updated.
     */
    fun resetFailedOrAndOutdatedResults() {
        Log.d(TAG, "resetFailedOrAndOutdatedResults")
        val iterator = tasks.iterator()
        while (iterator.hasNext()) {
            val task = iterator.next()
            val locationId = task.key
            // Unfinished tasks are kept, so loads in progress are not restarted.
            if (!task.value.isFinished) continue
            if (needsReload(locationId)) {
                iterator.remove()
                Log.d(TAG, "removing: %s", locationId)
                continue
            }
            val record = getCacheRecord(locationId)
            // A finished task is dropped if its cache record is missing or not updated, which lets
            // the caller call loadWeather for that location again.
            if (record == null || !record.isUpdated) {
                iterator.remove()
                Log.d(TAG, "removing: %s", locationId)
            }
        }
    }

    /**
     * Returns true if the task failed, or if its cached record has an error or no loaded weather.
     */
    fun needsReload(locationId: String): Boolean {
        GeneralUtil.processWorkerTasks()

        val weatherLoadTask = tasks[locationId]
        if (weatherLoadTask != null) {
            // A failed finished task always needs a reload. Otherwise, whether running or
            // successful, the cache decides: an error or no loaded weather means reload. An
            // unknown location returns false.
            if (weatherLoadTask.isFinished && !weatherLoadTask.isSuccess) return true
            val record = getCacheRecord(locationId)
            return if (record != null) record.error != null || !record.isWeatherLoaded else false
        }
        return false
    }

    fun getWeatherInfo(locationId: String): WeatherInfo? {
        GeneralUtil.processWorkerTasks()
        val record = getCacheRecord(locationId)
        if (record != null) {
            // A record without loaded weather is treated the same as no record.
            if (!record.isWeatherLoaded) return null
            // The cast relies on "current" requests producing CurrentWeatherRecord entries.
            val weather = (record as CurrentWeatherRecord).weather
            val temperature = WeatherUtil.formatTemperature(weather, false)
            val location = LocationInfoCollection.geti().get(locationId)
            GeneralUtil.requireNotNull(location, "Ouch!")
            val now = Time.now()
            val isNight = isNight(now, location)
            val pickForDayTime = iconPicker.pickForDayTime(weather, isNight)
            val offset = WidgetIconSets.getIconBaseId("shape")
            // The icon resource id is the base id of the "shape" icon set plus the picker's day or
            // night index.
            val iconResId = offset + pickForDayTime
            return WeatherInfo(temperature, iconResId, record.isUpdated)
        } else return null
    }

    private fun getCacheRecord(locationId: String): WeatherCacheRecord? {
        val model = Host.geti().model
        val weatherRequest = model.locationManager.createWeatherRequest(locationId, "current")
        return WeatherManager.geti().cache.getRecord(weatherRequest, false)
    }

    fun removeWeather(locationId: String) {
        Log.d(TAG, "removeWeather: $locationId")
        val task = tasks[locationId]
        if (task != null) {
            task.onFinishSignal.removeAll()
            tasks.remove(locationId)
        }
    }

    fun loadWeather(locationId: String) {
        GeneralUtil.processWorkerTasks()

        val message = "loadWeather: " + locationId
        Log.d(TAG, message)
        // Any existing entry, finished or not, blocks a new load. Callers clear it first with
        // removeWeather or resetFailedOrAndOutdatedResults.
        GeneralUtil.requireFalse(tasks.containsKey(locationId), "Already loaded")
        if (tasks.containsKey(locationId)) return
        val model = Host.geti().model
        val weatherRequest = model.locationManager.createWeatherRequest(locationId, "current")
        weatherRequest.clientItem = "favoriteLocations"
        val task = WeatherLoadTask(weatherRequest)
        task.onFinishSignal.add { onWeatherTaskFinished(task) }
        tasks[locationId] = task
        // A running queue is reused. Only a newly created queue gets the all-finished listener and
        // is started, so tasks added later join the queue that is already running.
        var queue = loadQueue
        if (queue == null) {
            queue = LoadQueue(3)
        }
        queue.add(task)
        if (loadQueue == null) {
            queue.onFinishSignal.add { onAllTasksFinished() }
            loadQueue = queue
            queue.start()
        }
    }

    private fun onAllTasksFinished() {
        Log.d(TAG, "onAllTasksFinished")
        loadQueue = null
    }

    private fun onWeatherTaskFinished(task: WeatherLoadTask) {
        GeneralUtil.processWorkerTasks()

        val locationId = task.request.locationId
        Log.d(TAG, "onWeatherTaskFinished: " + locationId + ", success=" + task.isSuccess)
        // If removeWeather dropped the id before the task finished, no change is dispatched.
        if (tasks.containsKey(locationId)) {
            changeSignal.dispatch(locationId)
        }
    }

    private fun isNight(time: Long, location: LocationInfo): Boolean {
        val sunMoonState = mySunMoonStateComputer
        sunMoonState.setTime(time)
        val sun = sunMoonState.getSunHorizontal(location.earthPosition)
        // Night means the sun's center is below the horizon: an elevation of -0.5 counts as night
        // and 0 counts as day.
        return sun.elevation < 0
    }

    companion object {
        private const val TAG = "WeatherLoadController"
    }

}
