package yo.lib.model.location.weather

import rs.lib.core.event.Event
import rs.lib.core.event.EventListener
import rs.lib.core.event.Signal
import rs.lib.mp.task.NewTaskEvent
import yo.lib.model.location.Location
import yo.lib.model.location.LocationUtil
import yo.lib.model.weather.WeatherLoadTask
import yo.lib.model.weather.WeatherManager
import yo.lib.model.weather.WeatherRequest
import yo.lib.model.weather.WeatherUpdater
import yo.lib.model.weather.cache.WeatherCache
import yo.lib.model.weather.cache.WeatherCacheRecord

/**
 * One weather of a Location, for one request id ("current" or "forecast"). While the location is
 * known, a WeatherUpdater keeps its weather loaded; each new cache record of it is taken in and
 * told on onChange, and each task that loads it is told on onNewTask.
 */
abstract class LocationWeatherPart(private val location: Location, private val requestId: String) {
    @JvmField
    val onChange = Signal<Event>()
    @JvmField
    val onNewTask = Signal<Event>()
    private var myMainProviderId: String? = null
    private val myUpdater = WeatherUpdater(location)
    private var myIsListening = false

    private val onWeatherChange = EventListener<Event> { e ->
        val event = e as WeatherCache.WeatherChangeEvent
        val request = createRequest()
        if (request != null && event.requestId == requestId && event.locationId == request.locationId) {
            WeatherManager.geti().cache.getRecord(request, false)?.let { take(it) }
        }
    }

    private val onWeatherTaskLaunch = EventListener<Event> { e ->
        val task = (e as NewTaskEvent).task as WeatherLoadTask
        if (task.request.requestId == requestId && task.request.locationId == LocationUtil.normalizeId(location.resolvedId)) {
            onNewTask.dispatch(NewTaskEvent(task))
        }
    }

    init {
        myUpdater.name = requestId
    }

    /**
     * Copies the record's weather in.
     */
    protected abstract fun readRecord(record: WeatherCacheRecord)

    /**
     * Null while the location is not known.
     */
    fun createRequest(): WeatherRequest? {
        val id = location.id ?: return null
        if (location.info == null) return null
        return location.locationManager.createWeatherRequest(id, requestId, myMainProviderId)
    }

    /**
     * The provider that this weather asks for instead of the one the location resolves.
     */
    fun setMainProviderId(providerId: String?) {
        myMainProviderId = providerId
    }

    /**
     * Takes the cached weather of the new location, and lets the updater keep it fresh.
     */
    fun locationChange() {
        val request = createRequest()
        if (request == null) {
            myUpdater.setEnabled(false)
            return
        }
        if (!myIsListening) {
            myIsListening = true
            WeatherManager.geti().cache.onWeatherChange.add(onWeatherChange)
            WeatherManager.geti().onNewTask.add(onWeatherTaskLaunch)
        }
        WeatherManager.geti().cache.asyncRequestRecord(request, object : WeatherCacheRecord.Callback {
            override fun run(record: WeatherCacheRecord?) {
                if (record != null) take(record)
            }
        })
        myUpdater.setRequest(request)
        myUpdater.setEnabled(true)
    }

    /**
     * Loads the weather now; forced, the user asked for it, and the cache is not used.
     */
    fun loadWeather(force: Boolean) {
        val request = createRequest() ?: return
        request.clientItem = location.clientItem
        request.manual = force
        request.setIgnoreLocalCache(force)
        WeatherLoadTask(request).start()
    }

    fun dispose() {
        myUpdater.dispose()
        WeatherManager.geti().cache.onWeatherChange.remove(onWeatherChange)
        WeatherManager.geti().onNewTask.remove(onWeatherTaskLaunch)
    }

    private fun take(record: WeatherCacheRecord) {
        if (!record.isWeatherLoaded) return
        readRecord(record)
        onChange.dispatch(null)
    }
}
