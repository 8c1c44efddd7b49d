package yo.lib.model.location.geo

import rs.lib.core.event.Event
import rs.lib.core.event.Signal

/**
 * Watches the device's geo-location while monitoring is requested, and tells of each new
 * location on onLastGeoLocationChange.
 */
interface IGeoLocationMonitor {
    val onLastGeoLocationChange: Signal<Event>

    /**
     * The ids of the locations visited, the latest last.
     */
    val visitedLocationIds: List<String>?

    fun requestMonitoring()

    fun releaseMonitoring()

    fun dispose()
}
