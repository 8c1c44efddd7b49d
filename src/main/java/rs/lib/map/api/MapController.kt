package rs.lib.map.api

import rs.lib.core.event.EventListener
import rs.lib.core.event.Signal
import rs.lib.l.astro.GeoPoint
import rs.lib.map.common.IUISettings
import rs.lib.map.common.MapCameraPosition
import rs.lib.map.common.MapVisibleRegion
import rs.lib.map.common.overlay.ITileOverlay
import rs.lib.map.common.overlay.MapTileOverlayOptions

/**
 * A map on screen: create puts its fragment into the container view of setContainerId (through
 * addMapFragment), then it loads (loadMapAsync) and tells readyState once; the other members need
 * the map ready. Zooms are map zoom levels, positions are degrees.
 */
interface MapController {
    val uISettings: IUISettings
    val readyState: Signal<Boolean>

    fun isPlayServicesAvailable(): Boolean
    fun showPlayServicesError()
    fun setContainerId(viewId: Int)
    fun isCreated(): Boolean
    fun create()
    fun addMapFragment(viewId: Int)
    fun loadMapAsync()
    fun setMinZoom(zoom: Int)
    fun setMaxZoom(zoom: Int)
    fun getMinZoom(): Float
    fun getMaxZoom(): Float
    fun getCameraPosition(): MapCameraPosition
    fun moveCamera(target: GeoPoint, zoom: Int)

    /**
     * Told each time the camera moves; a new listener replaces the one before.
     */
    fun setCameraMoveListener(listener: EventListener<MapCameraPosition>)
    fun getVisibleBounds(): MapVisibleRegion
    fun setMapStyle(styleId: Int)
    fun addMarker(markerOptions: MapMarker)
    fun addTileOverlay(tileOverlayOptions: MapTileOverlayOptions): ITileOverlay

    /**
     * Removes the markers, the overlays and the camera listener.
     */
    fun reset()
}
