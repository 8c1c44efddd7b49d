/*
 * Connects the app's MapController interface to the Google Maps SDK. create() or addMapFragment()
 * puts a SupportMapFragment into a container view, and loadMapAsync() waits for the GoogleMap,
 * stores it, sets mapReady and dispatches true on readyState. Nearly every other method reads the
 * lateinit map directly, so it must run after that callback. Coordinates pass through the
 * companion converters between GeoPoint and LatLng. Tile overlays wrap the caller's tile source in
 * YoTileProvider and return a TileOverlayHandle.
 */
package yo.radar.map

import android.app.Activity
import android.graphics.Point
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Tile
import com.google.android.gms.maps.model.TileOverlay
import com.google.android.gms.maps.model.TileOverlayOptions
import com.google.android.gms.maps.model.TileProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import rs.lib.core.event.EventListener
import rs.lib.core.event.Signal
import rs.lib.map.api.MapController
import rs.lib.map.common.IUISettings
import rs.lib.map.common.MapCameraPosition
import rs.lib.l.astro.GeoPoint
import rs.lib.map.api.GeoBounds
import rs.lib.map.api.MapMarker
import rs.lib.map.common.MapVisibleRegion
import rs.lib.map.common.overlay.ITileOverlay
import rs.lib.map.common.overlay.MapTileOverlayOptions
import rs.lib.android.map.projection.MapProjection
import rs.weather.radar.TileSizes

class YoGoogleMap(private val activity: Activity) : MapController {
    private lateinit var mapFragment: SupportMapFragment
    private lateinit var map: GoogleMap
    /**
     * Only reset() checks this flag; the other methods touch map without a guard.
     */
    private var mapReady = false
    /**
     * Main dispatcher, so work launched here, including each tile fetch, runs on the UI thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * The object is built once, but each setter reads map when it is called, so a call before the
     * ready callback throws UninitializedPropertyAccessException.
     */
    override val uISettings: IUISettings by lazy {
        object : IUISettings {
            override fun setZoomControlsEnabled(enabled: Boolean) {
                map.uiSettings.setZoomControlsEnabled(enabled)
            }

            override fun setRotateGesturesEnabled(enabled: Boolean) {
                map.uiSettings.setRotateGesturesEnabled(enabled)
            }
        }
    }

    /**
     * Each call returns a new object that reads map.projection on every conversion, so results
     * follow the current camera rather than the camera at creation time.
     */
    fun createProjection(): MapProjection {
        return object : MapProjection {
            override fun fromScreenLocation(point: Point): GeoPoint {
                return fromLatLng(map.projection.fromScreenLocation(point))
            }

            override fun toScreenLocation(latLng: GeoPoint): Point {
                return map.projection.toScreenLocation(convertToGoogleLatLng(latLng))
            }
        }
    }

    /**
     * Any status other than SUCCESS, such as missing, disabled or outdated services, gives false.
     */
    override fun isPlayServicesAvailable(): Boolean {
        val connectionStatusCode: Int = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity)
        return connectionStatusCode == ConnectionResult.SUCCESS
    }

    override fun setMinZoom(zoom: Int) {
        map.setMinZoomPreference(zoom.toFloat())
    }

    override fun setMaxZoom(zoom: Int) {
        map.setMaxZoomPreference(zoom.toFloat())
    }

    override fun getCameraPosition(): MapCameraPosition {
        val position = map.cameraPosition
        // Throws Error, not Exception, so a catch (e: Exception) around this call will not stop
        // it.
        val googlePosition = position.target ?: throw Error("Target null")
        val target = fromLatLng(googlePosition)
        return MapCameraPosition(target, position.zoom)
    }

    /**
     * Both the enclosing bounds and the four corners are returned, because a tilted or rotated
     * camera makes the corners a non-rectangular shape inside those bounds.
     */
    override fun getVisibleBounds(): MapVisibleRegion {
        val projection = map.projection
        val region = projection.visibleRegion
        val bounds = toBounds(region.latLngBounds)
        val farRight = fromLatLng(region.farRight)
        val nearRight = fromLatLng(region.nearRight)
        val nearLeft = fromLatLng(region.nearLeft)
        val farLeft = fromLatLng(region.farLeft)
        return MapVisibleRegion(bounds, farRight, nearRight, nearLeft, farLeft)
    }

    override fun getMinZoom(): Float {
        return map.minZoomLevel
    }

    override fun getMaxZoom(): Float {
        return map.maxZoomLevel
    }

    override val readyState = Signal<Boolean>()

    /**
     * Before the map is ready this does nothing; afterwards it drops the camera listener and
     * clears everything drawn on the map.
     */
    override fun reset() {
        if (mapReady) {
            map.setOnCameraMoveListener(null)
            map.clear()
        }
    }

    /**
     * Stays 0 unless setContainerId() runs before create().
     */
    private var containerId = 0

    override fun setContainerId(viewId: Int) {
        containerId = viewId
    }

    /**
     * True as soon as a fragment was added, even if loadMapAsync() has not yet delivered the map.
     */
    override fun isCreated(): Boolean {
        return this::mapFragment.isInitialized
    }

    override fun create() {
        addMapFragment(containerId)
    }

    override fun addMapFragment(viewId: Int) {
        // Replaces whatever fragment is in that container; commit() is asynchronous, but
        // mapFragment is set at once so loadMapAsync() can follow directly.
        val mapFramet = SupportMapFragment()
        (activity as AppCompatActivity).supportFragmentManager.beginTransaction().replace(viewId, mapFramet).commit()
        mapFragment = mapFramet
    }

    override fun loadMapAsync() {
        // map is assigned before mapReady and before the dispatch, so readyState listeners can
        // already use the map.
        mapFragment.getMapAsync {
            this.map = it
            mapReady = true
            readyState.dispatch(true)
        }
    }

    /**
     * Visibility and transparency are copied once; later changes go through the returned handle.
     */
    override fun addTileOverlay(tileOverlayOptions: MapTileOverlayOptions): ITileOverlay {
        val options = TileOverlayOptions()
        options.visible(tileOverlayOptions.isVisible)
        options.transparency(tileOverlayOptions.transparency)
        options.tileProvider(YoTileProvider(tileOverlayOptions))
        val overlay = map.addTileOverlay(options)
        return TileOverlayHandle(overlay)
    }

    /**
     * The whole-number zoom becomes a float, so fractional zoom levels cannot be set here.
     */
    override fun moveCamera(target: GeoPoint, zoom: Int) {
        val update = CameraUpdateFactory.newCameraPosition(
            CameraPosition.Builder()
                .target(convertToGoogleLatLng(target))
                .zoom(zoom.toFloat())
                .build()
        )
        map.moveCamera(update)
    }

    override fun setMapStyle(styleId: Int) {
        val style = MapStyleOptions.loadRawResourceStyle(activity, styleId)
        map.setMapStyle(style)
    }

    override fun addMarker(markerOptions: MapMarker) {
        val descriptor = BitmapDescriptorFactory.fromResource(markerOptions.iconResId)
        val options = MarkerOptions()
        options.alpha(markerOptions.alpha)
        options.position(convertToGoogleLatLng(markerOptions.position))
        options.icon(descriptor)
        map.addMarker(options)
    }

    override fun showPlayServicesError() {
        val statusCode = GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(activity)
        // Asks for the status again, so the dialog matches the current problem rather than an
        // earlier check.
        GoogleApiAvailability.getInstance().showErrorDialogFragment(activity, statusCode, 11)
    }

    /**
     * Replaces any earlier listener; each move event reads a fresh camera position through
     * getCameraPosition().
     */
    override fun setCameraMoveListener(listener: EventListener<MapCameraPosition>) {
        map.setOnCameraMoveListener(object : GoogleMap.OnCameraMoveListener {
            override fun onCameraMove() {
                listener.onEvent(getCameraPosition())
            }
        })
    }

    /**
     * Inner class so it can use the outer scope.
     */
    inner class YoTileProvider(private val tileOverlayOptions: MapTileOverlayOptions) : TileProvider {

        // Blocks the calling tile thread until the tile bytes are loaded in the map's scope.
        override fun getTile(x: Int, y: Int, zoom: Int): Tile = runBlocking {
            // The async block runs on Main while runBlocking holds the map's tile thread, so the
            // caller's tile source is always called on the UI thread.
            return@runBlocking scope.async {

                // Width and height are both TileSizes.tileSize; the byte data comes as-is from the
                // caller's provider for the same x, y and zoom.
                Tile(
                    TileSizes.tileSize,
                    TileSizes.tileSize,
                    tileOverlayOptions.tileProvider.getTile(x, y, zoom)
                )
            }.await()
        }
    }

    //Delegate
    class TileOverlayHandle(private val tileOverlay: TileOverlay) : ITileOverlay {
        override fun isVisible(): Boolean {
            return tileOverlay.isVisible
        }

        override fun setVisible(visible: Boolean) {
            tileOverlay.isVisible = visible
        }

        override fun remove() {
            tileOverlay.remove()
        }

        /**
         * After this the map asks YoTileProvider again for tiles it had cached.
         */
        override fun clearTileCache() {
            tileOverlay.clearTileCache()
        }
    }

    /**
     * Stateless helpers, used both by instance methods and by the projection objects.
     */
    companion object CoordinateConverter {
        fun convertToGoogleLatLng(point: GeoPoint): LatLng {
            return LatLng(point.latitude, point.longitude)
        }

        fun fromLatLng(point: LatLng): GeoPoint {
            return GeoPoint(point.latitude, point.longitude)
        }

        /**
         * For example, southwest (10, 20) and northeast (30, 40) become a GeoBounds with those
         * corners in the same order.
         */
        fun toBounds(bounds: LatLngBounds): GeoBounds {
            val southwest = fromLatLng(bounds.southwest)
            val northeast = fromLatLng(bounds.northeast)
            return GeoBounds(southwest, northeast)
        }
    }
}
