package yo.lib.model.location

import rs.lib.RsSystemContext
import rs.lib.core.event.Event
import rs.lib.core.event.EventListener
import rs.lib.deferrer.Controller
import rs.lib.event.DeltaEvent
import yo.lib.model.location.weather.LocationWeather

/**
 * A place the app shows: a location id, which may be "#home", and its weather. clientItem names
 * the part of the app it serves, for the server. A "#home" location follows the home when the
 * LocationManager tells that it changed.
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

    private val onLocationManagerChange = EventListener<Event> { e ->
        val delta = (e as DeltaEvent).delta as LocationManagerDelta
        if (id == "#home" && (delta.home || delta.all)) {
            weather.locationSelected()
        }
    }

    init {
        locationManager.onChange.add(onLocationManagerChange)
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
        weather.locationSelected()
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
        weather.dispose()
    }
}
