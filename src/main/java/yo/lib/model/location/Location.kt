package yo.lib.model.location

import rs.lib.RsSystemContext
import rs.lib.core.event.Event
import rs.lib.core.event.EventListener
import rs.lib.deferrer.Controller
import rs.lib.event.DeltaEvent
import yo.lib.model.location.weather.LocationWeather
import yo.lib.model.weather.WeatherManager

/**
 * A place the app shows: a location id, which may be "#home", and its weather. clientItem names
 * the part of the app it serves, for the server. A "#home" location follows the home when the
 * LocationManager tells that it changed. The changes of its LocationInfo and the weather provider
 * choices of the WeatherManager reach its weather.
 */
class Location(@JvmField val locationManager: LocationManager, @JvmField val clientItem: String?) {
    @JvmField
    val threadController: Controller = RsSystemContext.geti().mainThreadController

    /**
     * The selected id, as given to select().
     */
    var id: String? = null
        private set

    @JvmField
    val weather = LocationWeather(this)

    private var myInfo: LocationInfo? = null

    private val onInfoChange = EventListener<Event> { e ->
        weather.locationInfoChange((e as DeltaEvent).delta as LocationInfoDelta)
    }

    private val onProviderChange = EventListener<Event> { weather.locationSelected() }

    private val onLocationManagerChange = EventListener<Event> { e ->
        val delta = (e as DeltaEvent).delta as LocationManagerDelta
        if (id == "#home" && (delta.home || delta.all)) {
            watchInfo()
            weather.locationSelected()
        }
    }

    init {
        locationManager.onChange.add(onLocationManagerChange)
        WeatherManager.geti().onProviderChange.add(onProviderChange)
    }

    /**
     * The selected id with "#home" resolved.
     */
    val resolvedId: String?
        get() = locationManager.resolveId(id)

    /**
     * Null while the location is not known to the LocationInfoCollection.
     */
    val info: LocationInfo?
        get() = LocationInfoCollection.geti().get(resolvedId)

    fun select(id: String?) {
        threadController.checkThread()
        if (this.id == id) return
        this.id = id
        watchInfo()
        weather.locationSelected()
    }

    /**
     * Listens to the info of the selected location, while it is known.
     */
    private fun watchInfo() {
        myInfo?.onChange?.remove(onInfoChange)
        myInfo = info
        myInfo?.onChange?.add(onInfoChange)
    }

    /**
     * Applies the changes made to the location's parts: its weather dispatches its pending change.
     */
    fun apply() {
        weather.apply()
    }

    /**
     * The home while it follows the device's geo-location.
     */
    fun isMainGeoLocation(): Boolean = id == "#home" && locationManager.isGeoLocationEnabled()

    fun dispose() {
        locationManager.onChange.remove(onLocationManagerChange)
        WeatherManager.geti().onProviderChange.remove(onProviderChange)
        myInfo?.onChange?.remove(onInfoChange)
        weather.dispose()
    }
}
