/*
 * Shows animated radar imagery on a map as one tile overlay per radar frame. The tiles come from a
 * TileRepository, and the code tracks which tiles are pending, loaded or failed. showOverlays
 * loads capabilities if they are not cached, then onCapabilitiesLoaded runs three steps in order:
 * it picks the current "now" frame, adds a hidden overlay for every built frame, and starts the
 * idle timer and initial tile loads. Tile requests pass through enqueueTile, which marks a tile
 * LOADING and adds it to its overlay's pending set, and results come back through
 * doOnTileDataLoaded. All of these share overlayMap, the sorted timeMoments list, tileStates and
 * currentMoment, and repository callbacks are posted onto the Main-dispatcher scope that dispose
 * cancels. Playback is a chain of delayed coroutine jobs, and an idle timer asks for high-res
 * tiles once the map has been still for 2 seconds.
 */
package rs.weather.radar.tile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import rs.lib.core.AnalyticsLogger
import rs.lib.core.Environment
import rs.lib.core.BuildFlags
import rs.lib.core.ErrorReporter
import rs.lib.core.event.Event
import rs.lib.core.event.EventListener
import rs.lib.core.event.Signal
import rs.lib.time.Time
import rs.lib.core.time.Timer
import rs.lib.map.common.MapCameraPosition
import rs.lib.l.astro.GeoPoint
import rs.lib.map.api.GeoBounds
import rs.lib.map.api.MapController
import rs.lib.map.common.overlay.ITileOverlay
import rs.lib.map.common.overlay.MapTileOverlayOptions
import rs.weather.radar.foreca.model.CapabilitiesData
import rs.weather.radar.logging.Logger
import rs.weather.radar.context.RadarDataSource
import rs.weather.radar.context.RequestManager
import rs.weather.radar.tile.cache.TileCache
import rs.weather.radar.tile.cache2.TileCacheImpl
import rs.weather.radar.tile.cache2.TileCallback
import rs.weather.radar.tile.cache2.TileData
import rs.weather.radar.tile.cache2.TileRepository
import rs.weather.radar.tile.image.TileMath

class TileOverlayController(private val myMap: MapController, private val myLocationCategory: Region, private val myVariant: Int, private val myRequestFactory: RadarDataSource) {
    companion object {
        /**
         * The key is the frame's toString(); a null frame gives the string "null". Two frames with
         * the same string therefore share one entry, and a later put replaces the earlier wrapper.
         */
        private fun getOverlayKey(moment: RadarFrame?): String {
            return moment.toString()
        }
    }

    /**
     * Set only at the very end of dispose. Tile callbacks check it so that late results are
     * dropped.
     */
    private var disposed: Boolean = false
    /**
     * Epoch millis of the last camera move, tile arrival or frame selection. The idle tick waits
     * until 2000 ms have passed since this value.
     */
    private var lastActivityTime: Long = 0
    /**
     * Non-null only while the idle timer runs. startIdleTimer requires it to be null, so always
     * start the timer through ensureIdleTimer.
     */
    private var idleTimer: Timer? = null
    /**
     * Set only between onStartTrackingTouch and onStopTrackingTouch. While it is true, the idle
     * tick does nothing.
     */
    private var touching: Boolean = false
    /**
     * The pending delayed frame-switch job. schedulePlaybackSwitch requires it to be null, and
     * cancelPlaybackJob requires it to be non-null.
     */
    private var playbackJob: Job? = null
    private var currentMoment: RadarFrame? = null
    /**
     * Makes enqueueTile dispatch errorTilesEvent once per loading round. It is cleared when
     * doOnTileDataLoaded finishes a round.
     */
    private var loadingStarted: Boolean = false
    /**
     * True while requestTimeMomentTiles is still issuing requests. It stops doOnTileDataLoaded
     * from ending the loading round because of tiles that are delivered before the batch is fully
     * requested.
     */
    private var zoomChanged: Boolean = false
    private var playing: Boolean = false
    private var errorTileLayer: ITileOverlay? = null
    private var tileCacheOverlay: TileCache? = null
    /**
     * Runs on every 300 ms timer tick. If overlays still have pending tiles, it stops the timer
     * instead of waiting, and doOnTileDataLoaded restarts it when loading finishes. Otherwise it
     * posts performWhenIdle, which cancels the timer once the current overlay has no pending
     * tiles.
     */
    private val onIdleTick: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            check(idleTimer != null) { "RsTimer null" }
            if (idleTimer == null) return
            if (Environment.nowMillis() - lastActivityTime < 2000L) return
            if (touching) return
            if (hasLoadingOverlays()) {
                cancelIdleTimer()
                return
            }
            scope.launch {
                performWhenIdle()
            }
        }
    }
    @JvmField var readyEvent: Signal<Any?> = Signal()
    @JvmField var errorTilesEvent: Signal<Any?> = Signal()
    @JvmField var tilesLoadedEvent: Signal<Any?> = Signal()
    @JvmField var capabilitiesFailedEvent: Signal<Any?> = Signal()
    @JvmField var playStartEvent: Signal<Any?> = Signal()
    @JvmField var playStopEvent: Signal<Any?> = Signal()
    /**
     * Carries the index into timeMoments of the frame now shown.
     */
    @JvmField var frameChangedEvent: Signal<Int> = Signal()
    /**
     * Keyed by getOverlayKey(frame); every frame that addOverlay has seen has exactly one wrapper
     * here.
     */
    private val overlayMap: HashMap<String, TileOverlayWrapper> = HashMap<String, TileOverlayWrapper>()
    /**
     * Keyed by TileCacheImpl.buildKey(params). invalidateErrorTiles scans it to find tiles whose
     * state is ERROR.
     */
    private val tileDataMap: MutableMap<String, TileData> = HashMap<String, TileData>()
    /**
     * Per-tile state: LOADING, as set by enqueueTile, or the state derived from delivered
     * TileData.
     */
    private val tileStates: TileStateRegistry = TileStateRegistry()
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)
    /**
     * Kept sorted by timestamp, because addOverlay re-sorts after each insert. Frame indices sent
     * through frameChangedEvent refer to this order.
     */
    private val timeMoments: MutableList<RadarFrame> = ArrayList<RadarFrame>()
    /**
     * The integer zoom level used to build tile coordinates. It is updated by onCameraChange,
     * zoomIn and zoomOut.
     */
    private var zoom: Int = TileMath.toInt(myMap.getCameraPosition().getZoom())
    /**
     * TileCacheImpl is assigned without a constructor call, so every controller uses the same
     * object. That is why init and dispose both clear it.
     */
    private val tileCache: TileCacheImpl = TileCacheImpl
    private val requestManager: RequestManager
    private val tileRepository: TileRepository
    /**
     * The frame that removeOverlayData restores as current. It is first the init-time frame and
     * later the capabilities "now" frame.
     */
    private var overlayBaseline: RadarFrame
    private val playbackRunnable: PlaybackRunnable

    init {
        // Clears whatever a previous controller left in the shared cache before this one starts
        // filling it.
        tileCache.clearCacheAndCancelTimer()
        requestManager = RequestManager()
        requestManager.logEnabled = true
        tileRepository = TileRepository(requestManager, myRequestFactory)
        // The repository may call back on any thread, so both callbacks are posted onto the Main
        // scope before they touch controller state.
        tileRepository.setListener(object : TileCallback {
            override fun onTileRequested(params: TileParams) {
                scope.launch {
                    enqueueTile(params)
                }
            }

            override fun onTileReady(tileData: TileData) {
                scope.launch {
                    doOnTileDataLoaded(tileData)
                }
            }
        })
        myMap.uISettings.setZoomControlsEnabled(false)
        // 10 * 60 * 1000 = 600,000 ms, so cached tiles are kept for 10 minutes.
        tileCache.tileCacheKeepTime = 10 * 60 * 1000.toLong()
        tileCache.initTime = Environment.nowMillis()
        // A placeholder frame at the init time, so currentMoment and overlayBaseline are non-null
        // before capabilities arrive.
        val firstMoment = RadarFrame(tileCache.initTime)
        firstMoment.api = getRadarLayer()
        timeMoments.add(firstMoment)
        setCurrentMoment(firstMoment)
        overlayBaseline = firstMoment
        playbackRunnable = PlaybackRunnable()
        Logger.logDebug("YoRadar::TileOverlayController", "init: locationCat=$myLocationCategory")
    }
    /**
     * Handles one delivered tile. It records the tile's state and data, removes the tile from its
     * overlay's pending set, then decides whether the loading round is over. A tile whose zoom no
     * longer matches is stale. For such a tile it only reports tilesLoadedEvent when nothing is
     * pending anywhere, and it never advances playback loading.
     */
    private fun doOnTileDataLoaded(tileData: TileData) {
        if (disposed) return
        tileStates.setState(tileData.params, TileState.companion.stateOf(tileData))
        lastActivityTime = Environment.nowMillis()
        tileDataMap[TileCacheImpl.buildKey(tileData.params)] = tileData
        val moment = tileData.params.timeMoment
        // Throws if no overlay exists for the tile's frame, for example after overlays were
        // cleared.
        val overlay = getOverlays()[getOverlayKey(moment)]
            ?: error("Required value was null.")
        overlay.removeTileParams(tileData.params)
        val hasLoadingTiles = hasLoadingOverlays()
        if (tileData.params.zoom != zoom) {
            if (!hasLoadingTiles) {
                tilesLoadedEvent.dispatch()
            }
            return
        }
        // An overlay that is fully loaded and was already shown once is reset so the newly arrived
        // tile is taken into account.
        if (overlay.getAllTilesLoaded() && overlay.getShownOnce()) {
            resetTileOverlay(moment)
        }
        // The round is over only when no overlay has pending tiles and no batch is half-issued.
        // While playing, it first chains to the next frame that lacks tiles, so frames load one
        // after another.
        if (!hasLoadingTiles && !zoomChanged) {
            val next = if (playing) findNextMomentToLoad() else null
            if (next != null) {
                scope.launch {
                    requestTimeMomentTiles(next)
                }
                return
            }
            Logger.logInfo("YoRadar::TileOverlayController", "doOnTileDataLoaded: loading finished")
            tilesLoadedEvent.dispatch()
            loadingStarted = false
            // Loading is finished, so the idle timer is restarted to allow the later high-res
            // pass.
            ensureIdleTimer()
        }
    }
    /**
     * True when at least one wrapper still has pending tile params; an empty map gives false.
     */
    private fun hasLoadingOverlays(): Boolean {
        val entries = getOverlays().entries
        var count = 0
        for (entry in entries) {
            if (entry.value.hasTiles()) {
                count = count + 1
            }
        }
        return count > 0
    }
    fun getRequestCount(): Int {
        return requestManager.getRequestCount()
    }
    private fun setCurrentMoment(moment: RadarFrame?) {
        currentMoment = moment
    }
    fun showOverlays() {
        Logger.logInfo("YoRadar::TileOverlayController", "showOverlays")
        // Uses the repository's cached capabilities when present, so a second call does not fetch
        // them again.
        if (tileRepository.capabilities == null) {
            loadCapabilities()
            return
        }
        onCapabilitiesLoaded(tileRepository.capabilities)
    }
    private fun loadCapabilities() {
        // Dispatched before the fetch, just as enqueueTile does at the start of a loading round.
        errorTilesEvent.dispatch(null)
        val task = myRequestFactory.createCapabilitiesLoader()
        // The listener is registered before submitRequest, so the result is seen even if the task
        // completes during submission.
        task.changed.addOnce(object : EventListener<Boolean> {
            override fun onEvent(value: Boolean?) {
                scope.launch {
                    // A null result passes through, and onCapabilitiesLoaded then reports it as
                    // capabilitiesFailedEvent.
                    val data = task.value as CapabilitiesData?
                    tileRepository.capabilities = data
                    onCapabilitiesLoaded(tileRepository.capabilities)
                }
            }
        })
        requestManager.submitRequest(task)
    }

    /**
     * Rebuilds the frame list from scratch. setupTimeMoments reports its own failure here, while
     * applyZoomAndMoments dispatches capabilitiesFailedEvent itself. setupTimeMomentsLoaded runs
     * only when both succeed.
     */
    private fun onCapabilitiesLoaded(capabilities: CapabilitiesData?) {
        timeMoments.clear()
        if (setupTimeMoments(capabilities)) {
            if (applyZoomAndMoments(capabilities)) {
                setupTimeMomentsLoaded()
            }
        } else {
            capabilitiesFailedEvent.dispatch(null)
        }
    }

    /**
     * Order matters: loadInitialTiles needs the overlays that applyZoomAndMoments created, and
     * readyEvent fires after the first requests are issued.
     */
    private fun setupTimeMomentsLoaded() {
        ensureIdleTimer()
        loadInitialTiles()
        readyEvent.dispatch()
    }

    /**
     * times.current is an index into times.available. For example, with 10 available times a
     * current of 9 is accepted and 10 is rejected. The date at that index becomes the "now" frame,
     * which is both the baseline and the current frame. A null available list fails without a log.
     */
    private fun setupTimeMoments(capabilities: CapabilitiesData?): Boolean {
        if (capabilities == null) {
            Logger.logError("YoRadar::TileOverlayController", "onCapabilitiesLoaded: caps null")
            return false
        }
        val layer = getRadarLayer()
        val imageData = capabilities.getImageData(layer.getCode())
        val times = imageData?.times
        if (imageData == null || times == null) {
            Logger.logError("YoRadar::TileOverlayController", "onCapabilitiesLoaded: no image data for layer " + layer.getCode())
            return false
        }
        if (times.getCurrent() == null) {
            Logger.logError("YoRadar::TileOverlayController", "onCapabilitiesLoaded: current time null")
            return false
        }
        val available = times.available
        if (available != null) {
            if (times.current > available.size - 1) {
                Logger.logError("YoRadar::TileOverlayController", "onCapabilitiesLoaded: imageData date null for future positions")
                return false
            }
            val date = Time.parseDateTime(available[times.current])
            val nowFrame = RadarFrame(date)
            nowFrame.api = layer
            nowFrame.isNow = true
            overlayBaseline = nowFrame
            setCurrentMoment(nowFrame)
            return true
        }
        return false
    }
    /**
     * Sets the map's zoom range from the layer extent and adds one hidden overlay per built frame.
     * It then shows the current frame and starts listening to camera moves.
     */
    private fun applyZoomAndMoments(capabilities: CapabilitiesData?): Boolean {
        if (capabilities == null) {
            Logger.logError("YoRadar::TileOverlayController", "onCapabilitiesLoaded: caps null")
            capabilitiesFailedEvent.dispatch(null)
            return false
        }
        val layer = getRadarLayer()
        val imageData = capabilities.getImageData(layer.getCode())
        val extent = imageData?.extent
        val times = imageData?.times
        val available = times?.available
        if (imageData == null || extent == null || times == null || available == null) {
            Logger.logError("YoRadar::TileOverlayController", "onCapabilitiesLoaded: no image data")
            capabilitiesFailedEvent.dispatch(null)
            return false
        }
        if (times.getCurrent() == null) {
            Logger.logError("YoRadar::TileOverlayController", "onCapabilitiesLoaded: current time null")
            capabilitiesFailedEvent.dispatch(null)
            return false
        }
        val maxZoom = extent.maxZoom
        val minZoom = extent.minZoom
        Logger.logInfo("YoRadar::TileOverlayController", "onCapabilitiesLoaded: setting maxZoom=" + maxZoom + ", minZoom=" + minZoom)
        myMap.setMaxZoom(maxZoom)
        myMap.setMinZoom(minZoom)
        val moments = FrameListBuilder.instance.buildFrames(layer, capabilities) ?: ArrayList<RadarFrame>()
        var added = false
        for (moment in moments) {
            // addOverlay always returns true, so added stays false only when moments is empty and
            // the loop never runs. That case is reported as a capabilities failure.
            added = addOverlay(moment, false)
            if (!added) {
                break
            }
        }
        if (!added) {
            capabilitiesFailedEvent.dispatch()
            return false
        }
        Logger.logInfo("YoRadar::TileOverlayController", "onCapabilitiesLoaded: timeMoments=" + timeMoments.size + ", time=" + available.size + ", current=" + times.current)
        // setupTimeMoments has already set the current frame, so this throws only if that step was
        // skipped.
        val current = currentMoment
            ?: error("Required value was null.")
        showOverlay(current)
        myMap.setCameraMoveListener(object : EventListener<MapCameraPosition> {
            override fun onEvent(value: MapCameraPosition?) {
                // The camera listener is registered only after overlays exist, because
                // onCameraChange looks the current frame up in timeMoments.
                onCameraChange(checkNotNull(value))
            }
        })
        addErrorOverlayIfNeeded()
        return moments.isNotEmpty()
    }
    fun tileTouched(touchedTileParams: StatefulTileParams) {
        invalidateErrorTiles(touchedTileParams)
    }
    /**
     * Debug builds only, and only once. The overlay is added with visibility false, and
     * toggleErrorOverlay flips it.
     */
    private fun addErrorOverlayIfNeeded() {
        if (BuildFlags.debug && tileCacheOverlay == null) {
            val cache = TileCache()
            tileCacheOverlay = cache
            errorTileLayer = myMap.addTileOverlay(MapTileOverlayOptions(cache, 0.5f, false))
        }
    }
    /**
     * Creates a tile provider and map overlay for one frame, inserts the frame into timeMoments
     * and re-sorts it, and registers a wrapper. The wrapper starts marked as loaded when the
     * repository already holds every visible tile for that frame. It always returns true.
     */
    private fun addOverlay(moment: RadarFrame, visible: Boolean): Boolean {
        Logger.logInfo("YoRadar::TileOverlayController", "addOverlay: time=" + moment.getTimestamp() + ", visible=" + visible + ", myZoom=" + zoom)
        val provider = RadarTileProvider(tileRepository, moment, moment.api)
        if (BuildFlags.debug) {
            // Rethrows tile provider errors on the main thread
            provider.setErrorHandler {
                // Launching the throw on the Main dispatcher makes provider errors surface on the
                // main thread rather than on the thread that reported them.
                GlobalScope.launch(Dispatchers.Main) {
                    throw it
                }
            }
        }
        timeMoments.add(moment)
        if (timeMoments.size > 1) {
            timeMoments.sortWith<RadarFrame>(TimeMomentComparator())
        }
        val options = MapTileOverlayOptions(provider, 0.4f, visible)
        val overlay = this.myMap.addTileOverlay(options)
        val wrapper = TileOverlayWrapper(overlay)
        wrapper.setAllTilesLoaded(hasTilesFor(moment))
        getOverlays().put(getOverlayKey(moment), wrapper)
        return true
    }
    /**
     * Only a change in the integer zoom level counts as a zoom. Such a change stops playback and
     * requires the current frame to be in timeMoments, throwing otherwise. A pan at the same level
     * during playback marks every overlay as not loaded, so frames must prove their visible tiles
     * are ready again before playback shows them.
     */
    private fun onCameraChange(camera: MapCameraPosition) {
        val cameraZoom = TileMath.toInt(camera.getZoom())
        val moved = cameraZoom != zoom
        if (moved) {
            Logger.logInfo("YoRadar::TileOverlayController", "onCameraChange: currentZoom=%d, newZoom=%d (original=%f), zoomChanged=%b", zoom, cameraZoom, camera.getZoom(), moved)
            zoom = cameraZoom
            stopPlayback()
            if (timeMoments.indexOf(currentMoment) == -1) {
                error("Current moment index -1, current=" + currentMoment + ", momentCount=" + timeMoments.size)
            }
        } else if (playing) {
            markOverlaysNotLoaded()
        }
        lastActivityTime = Environment.nowMillis()
        ensureIdleTimer()
    }
    private fun markOverlaysNotLoaded() {
        for (overlay in getOverlays().values) {
            overlay.setAllTilesLoaded(false)
        }
    }

    /**
     * Clears each wrapper's cache, then forgets all wrappers and frames.
     */
    private fun removeOverlays() {
        Logger.logDebug("YoRadar::TileOverlayController", "removeOverlays")
        for (overlay in getOverlays().values) {
            overlay.clearCache()
        }
        getOverlays().clear()
        timeMoments.clear()
    }
    /**
     * In dispose this runs after removeOverlays, so the overlay map is already empty when
     * hideOverlay runs. Its effect there is to reset the current frame to the baseline.
     */
    private fun removeOverlayData() {
        Logger.logDebug("YoRadar::TileOverlayController", "removeOverlayData")
        hideOverlay(currentMoment)
        setCurrentMoment(overlayBaseline)
        getOverlays().clear()
        timeMoments.clear()
    }
    /**
     * Looks for the next ready frame after the current one, wrapping around, and falls back to the
     * current index if none is ready. With 4 frames and current 1 it tries 2, then 3, then 0, then
     * 1, and returns 1. When the current frame is last, the search starts at 0.
     */
    private fun findIndexToShow(): Int {
        val currentIndex = timeMoments.indexOf(currentMoment)
        var index = currentIndex + 1
        if (index > timeMoments.size - 1) {
            index = 0
        }
        while (!isMomentReady(timeMoments[index])) {
            if (index == currentIndex) {
                return currentIndex
            }
            if (index >= timeMoments.size - 1) {
                index = 0
                continue
            }
            index++
        }
        return index
    }
    /**
     * Needs both the wrapper's loaded flag and the repository's readiness for every visible tile.
     * It throws if the frame has no wrapper.
     */
    private fun isMomentReady(moment: RadarFrame): Boolean {
        val overlay = getOverlays()[getOverlayKey(moment)]
            ?: error("Required value was null.")
        return overlay.getAllTilesLoaded() && hasTilesFor(moment)
    }
    /**
     * The scope is cancelled first so that callbacks already posted do not run against state that
     * is being torn down. The shared cache drops entries that are not loading and is then cleared.
     * disposed is set last.
     */
    fun dispose() {
        scope.cancel()
        cancelIdleTimer()
        playStartEvent.dispose()
        playStopEvent.dispose()
        frameChangedEvent.dispose()
        stopPlayback()
        tileRepository.setListener(null)
        tileRepository.clear()
        removeOverlays()
        removeOverlayData()
        tileCache.removeWithCondition(object : TileCacheImpl.TileCondition {
            override fun matches(tileData: TileData): Boolean {
                return !tileData.isLoading()
            }
        })
        tileCache.clearCacheAndCancelTimer()
        myMap.reset()
        capabilitiesFailedEvent.dispose()
        readyEvent.dispose()
        errorTilesEvent.dispose()
        tilesLoadedEvent.dispose()
        tileDataMap.clear()
        tileCacheOverlay?.clear()
        disposed = true
    }
    /**
     * Throws if playback is already running. The idle timer is cancelled so that the high-res pass
     * does not compete with playback. Tiles are requested for the first frame that lacks them, and
     * the loop starts from the current frame.
     */
    fun onPlayClick() {
        Logger.logInfo("YoRadar::TileOverlayController", "onPlayClick")
        check(!playing) { "Already playing" }
        if (playing) return
        logEvent("play")
        playing = true
        cancelIdleTimer()
        playStartEvent.dispatch()
        val next = findNextMomentToLoad()
        if (next != null) {
            requestTimeMomentTiles(next)
        }
        startPlayback(currentMoment)
    }
    private fun startIdleTimer() {
        Logger.logDebug("YoRadar::TileOverlayController", "startIdleTimer")
        check(idleTimer == null)
        // Ticks every 300 ms. A fresh Timer is made on each start because cancelIdleTimer disposes
        // the old timer's tick listeners.
        val timer = Timer(300L)
        idleTimer = timer
        timer.onTick.add(onIdleTick)
        timer.start()
    }
    private fun ensureIdleTimer() {
        if (idleTimer != null) return
        startIdleTimer()
    }
    fun cancelIdleTimer() {
        if (idleTimer == null) return
        Logger.logDebug("YoRadar::TileOverlayController", "cancelIdleTimer")
        idleTimer?.let {
            it.stop()
            it.onTick.dispose()
            idleTimer = null
        }
    }
    /**
     * Only forwards the bytes to the repository's setLoadingTileData; it does not change the touch
     * state.
     */
    fun onTouchStart(bytes: ByteArray) {
        tileRepository.setLoadingTileData(bytes)
    }

    /**
     * Only forwards the bytes to the repository's setErrorTileData.
     */
    fun onTouchEnd(bytes: ByteArray) {
        tileRepository.setErrorTileData(bytes)
    }

    fun onStartTrackingTouch() {
        touching = true
    }

    /**
     * Runs the idle work right away instead of waiting for the 2000 ms quiet period that the timer
     * enforces.
     */
    fun onStopTrackingTouch() {
        touching = false
        scope.launch {
            performWhenIdle()
        }
    }

    /**
     * Throws if the current frame has no overlay. If the current overlay still has pending tiles,
     * it returns with the timer still running, so a later tick retries. Otherwise it stops the
     * timer and, when the zoom is inside the layer's range, requests high-res versions of the
     * visible tiles.
     */
    private fun performWhenIdle() {
        Logger.logDebug("YoRadar::TileOverlayController", "performWhenIdle")
        check(getCurrentOverlayWrapper() != null) { "Current overlay null" }
        if (getCurrentOverlayWrapper() == null) {
            ErrorReporter.report(IllegalStateException("Current overlay null"))
            return
        }
        if (isTilesLoading()) {
            Logger.logDebug("YoRadar::TileOverlayController", "performWhenIdle: tiles loading")
            return
        }
        cancelIdleTimer()
        val moment = currentMoment
            ?: error("Required value was null.")
        if (!isHighResAvailable(moment)) {
            Logger.logDebug("YoRadar::TileOverlayController", "performWhenIdle: high res NOT available")
            return
        }
        val params = collectHighResTiles()
        if (params.isEmpty()) return
        requestHighResTiles(params)
    }

    private fun isTilesLoading(): Boolean {
        val wrapper = getCurrentOverlayWrapper()
        return if (wrapper != null) wrapper.hasTiles() else false
    }

    private fun getCurrentOverlayWrapper(): TileOverlayWrapper? {
        val key = getOverlayKey(currentMoment)
        return getOverlays().get(key)
    }

    /**
     * The range is inclusive: with minZoom 3 and maxZoom 7, zooms 3 to 7 pass and 8 fails. It
     * throws if capabilities, the layer's image data or its extent are missing.
     */
    private fun isHighResAvailable(moment: RadarFrame): Boolean {
        val capabilities = tileRepository.capabilities
            ?: error("Required value was null.")
        val imageData = capabilities.getImageData(moment.api.getCode())
            ?: error("Required value was null.")
        val extent = imageData.extent
            ?: error("Required value was null.")
        return zoom <= extent.maxZoom && zoom >= extent.minZoom
    }

    /**
     * Selects visible tiles of the current frame whose state is LOADED_LOW_RES or DEFAULT and
     * flags them high-res. pending is used only for the log line.
     */
    private fun collectHighResTiles(): List<TileParams> {
        val tiles = getVisibleTiles()
        val results = ArrayList<TileParams>()
        val moment = currentMoment
            ?: error("Required value was null.")
        var pending = false
        for (tile in tiles) {
            val params = TileParams(tile, moment, moment.api)
            val state = tileStates.getState(params)
            if (state == TileState.LOADED_LOW_RES || state == TileState.DEFAULT) {
                params.setHighRes(true)
                results.add(params)
            }
            if (tileStates.getState(params) == TileState.LOADING) {
                pending = true
            }
        }
        if (results.isEmpty()) {
            Logger.logDebug("YoRadar::TileOverlayController", "collectHighResTileParamsForLoading: nothing to load. hasLoadingTiles=" + pending)
        }
        return results
    }

    /**
     * Expects a non-empty list whose params all share the first entry's frame, and that frame's
     * overlay must not already be loading. Every tile is enqueued before any request, so the
     * pending set is complete before results come back. These callbacks run directly, not through
     * the scope.
     */
    private fun requestHighResTiles(params: List<TileParams>) {
        Logger.logInfo("YoRadar::TileOverlayController", "requestHighResTiles: " + params.size)
        val key = getOverlayKey(params[0].timeMoment)
        val overlay = getOverlays().get(key)
            ?: error("Required value was null.")
        check(!overlay.hasTiles()) { "Overlay is already loading" }
        for (p in params) {
            check(!tileStates.getState(p).isError()) { "Error stated NOT allowed" }
            enqueueTile(p)
        }
        val callback = object : TileCallback {
            override fun onTileRequested(params: TileParams) {
                if (!disposed) {
                    enqueueTile(params)
                }
            }

            override fun onTileReady(tileData: TileData) {
                if (!disposed) {
                    doOnTileDataLoaded(tileData)
                }
            }
        }
        for (p in params) {
            tileRepository.requestTile(p, callback)
        }
    }

    /**
     * Marks the tile LOADING and adds it to its frame's pending set. The first tile of a round
     * also dispatches errorTilesEvent. It throws if the frame has no overlay.
     */
    private fun enqueueTile(tileParams: TileParams) {
        if (!loadingStarted) {
            errorTilesEvent.dispatch(null)
            loadingStarted = true
        }
        val key = getOverlayKey(tileParams.timeMoment)
        val overlay = getOverlays().get(key)
            ?: error("Overlay null for " + tileParams)
        tileStates.setState(tileParams, TileState.LOADING)
        overlay.addTileParams(tileParams)
    }

    private fun logEvent(eventName: String) {
        val sourceId = getProviderType().layerName
        val params = mapOf("action" to eventName)
        AnalyticsLogger.instance.logEvent(sourceId, params)
    }

    /**
     * Requests the current frame and the next one, if there is a next one. With 5 frames and
     * current index 3 it covers 3 and 4, and at index 4 only 4. It stops entirely at the first
     * frame that is already loaded or loading.
     */
    private fun loadInitialTiles() {
        Logger.logDebug("YoRadar::TileOverlayController", "loadInitialTiles")
        val index = timeMoments.indexOf(currentMoment)
        val lastIndex = minOf(index + 1, timeMoments.size - 1)
        for (current in index..lastIndex) {
            val moment = timeMoments[current]
            val key = getOverlayKey(moment)
            val overlay = getOverlays().get(key)
                ?: error("Required value was null.")
            if (overlay.getAllTilesLoaded() || overlay.hasTiles()) {
                return
            }
            requestTimeMomentTiles(moment)
        }
    }

    /**
     * Builds params for every visible tile of the frame, skipping tiles that are already loaded or
     * in error. Tiles are requested as high-res when the zoom equals the repository's base zoom.
     * All of them are enqueued before any request is sent.
     */
    private fun requestTimeMomentTiles(moment: RadarFrame) {
        Logger.logDebug("YoRadar::TileOverlayController", "requestTimeMomentTiles: $moment")
        val tiles = getVisibleTiles()
        Logger.logDebug("YoRadar::TileOverlayController", "requestTimeMomentTiles: visibleTiles=" + tiles.size)
        zoomChanged = true
        Logger.logDebug("YoRadar::TileOverlayController", "requestTimeMomentTiles: requesting tile load $moment")
        checkNotNull(getOverlays().get(getOverlayKey(moment)))
        val toLoad = ArrayList<TileParams>(tiles.size)
        for (tile in tiles) {
            val params = TileParams(tile, moment, moment.api)
            val state = tileStates.getState(params)
            if (state.isLoaded() || state.isError()) {
                Logger.logInfo("YoRadar::TileOverlayController", "requestTimeMomentTiles: skipping $params")
                continue
            }
            if (zoom == tileRepository.baseZoom) {
                params.setHighRes(true)
            }
            toLoad.add(params)
            enqueueTile(params)
        }
        if (toLoad.isEmpty()) {
            // Nothing to request, so the loop below never clears the flag; it is cleared here
            // instead.
            zoomChanged = false
        }
        val callback = object : TileCallback {
            override fun onTileRequested(params: TileParams) {
                if (!disposed) {
                    enqueueTile(params)
                }
            }

            override fun onTileReady(tileData: TileData) {
                if (!disposed) {
                    doOnTileDataLoaded(tileData)
                }
            }
        }
        for (i in toLoad.indices) {
            // The flag is cleared just before the last request. A callback that runs synchronously
            // inside that request can then end the round, while earlier callbacks could not.
            if (i == toLoad.size - 1) {
                zoomChanged = false
            }
            tileRepository.requestTile(toLoad[i], callback)
        }
    }

    /**
     * Sets the loaded flag when the repository already has every visible tile, then shows the
     * overlay. It does nothing if the frame has no wrapper.
     */
    private fun showOverlay(moment: RadarFrame) {
        Logger.logInfo("YoRadar::TileOverlayController", "showOverlay: moment=$moment")
        val wrapper = getOverlays().get(getOverlayKey(moment))
        if (wrapper != null) {
            if (!wrapper.getAllTilesLoaded()) {
                if (hasTilesFor(moment)) {
                    wrapper.setAllTilesLoaded(true)
                }
            }
            wrapper.show()
        }
    }

    /**
     * Every visible tile for the frame must be ready in the repository. An empty visible list
     * gives true.
     */
    private fun hasTilesFor(moment: RadarFrame): Boolean {
        val tiles = getVisibleTiles()
        for (i in tiles.indices) {
            val params = TileParams(tiles[i], moment, moment.api)
            if (!tileRepository.isTileReady(params)) {
                return false
            }
        }
        return true
    }

    private fun hideOverlay(moment: RadarFrame?) {
        Logger.logDebug("YoRadar::TileOverlayController", "hideOverlay: moment=$moment")
        val wrapper = getOverlays().get(getOverlayKey(moment))
        if (wrapper == null) {
            Logger.logDebug("YoRadar::TileOverlayController", "hideOverlay: overlay NOT found!")
            return
        }
        wrapper.setVisible(false)
    }

    /**
     * Playback stops even when the requested frame is already current.
     */
    fun showOverlayForTimeMoment(timeMoment: RadarFrame) {
        Logger.logInfo("YoRadar::TileOverlayController", "showOverlayForTimeMoment: moment=$timeMoment, currentMoment=$currentMoment")
        stopPlayback()
        if (timeMoment == currentMoment) return
        hideOverlay(currentMoment)
        setCurrentMoment(timeMoment)
        showOverlay(timeMoment)
        lastActivityTime = Environment.nowMillis()
        ensureIdleTimer()
    }

    fun zoomIn() {
        // Clamped to the map's max zoom, so at zoom 7 with max 7 it stays 7. zoom is updated
        // before the camera moves, so onCameraChange compares against the new level and does not
        // treat landing on it as a zoom change.
        zoom = minOf(zoom + 1, myMap.getMaxZoom().toInt())
        Logger.logDebug("YoRadar::TileOverlayController", "zoomIn: zoom to $zoom")
        val camera = myMap.getCameraPosition()
        myMap.moveCamera(camera.getTarget(), zoom)
    }

    fun zoomOut() {
        // Clamped to the map's min zoom; otherwise it mirrors zoomIn.
        zoom = maxOf(zoom - 1, myMap.getMinZoom().toInt())
        Logger.logDebug("YoRadar::TileOverlayController", "zoomOut: zoom to %d", zoom)
        val camera = myMap.getCameraPosition()
        myMap.moveCamera(camera.getTarget(), zoom)
    }

    /**
     * Takes x from the south-west corner to the north-east corner, and y from the north-east
     * corner to the south-west corner. For example, SW (2,5) and NE (3,4) give (2,4), (2,5), (3,4)
     * and (3,5).
     */
    private fun getVisibleTiles(): List<TileCoordinates> {
        val corners = TileMath.cornersOfRegion(myMap.getVisibleBounds().bounds, zoom)
        val northEast = corners.getNorthEast()
        val southWest = corners.getSouthWest()
        val results = ArrayList<TileCoordinates>()
        for (x in southWest.getX()..northEast.getX()) {
            for (y in northEast.getY()..southWest.getY()) {
                results.add(TileCoordinates(x, y, zoom))
            }
        }
        return results
    }

    /**
     * Returns the live list, so callers see later sorting and clearing.
     */
    fun getTimeMoments(): List<RadarFrame> {
        return timeMoments
    }

    fun getCacheSize(): Int {
        return tileCache.getCacheSize()
    }

    /**
     * US with variant 0 maps to NWS_RADAR; every other combination maps to FORECA.
     */
    fun getProviderType(): RadarSource {
        return when (myLocationCategory) {
            Region.UNITED_STATES -> {
                if (myVariant == 0) RadarSource.NWS_RADAR else RadarSource.FORECA
            }
            else -> RadarSource.FORECA
        }
    }

    fun isPlaying(): Boolean {
        return playing
    }

    /**
     * Must agree with getProviderType: US with variant 0 uses NWS_RADAR and any other US variant
     * uses FORECA_NA_RADAR. Regions not listed fall back to FORECA_PRECIP_FORECAST_15MIN.
     */
    private fun getRadarLayer(): RadarLayer {
        return when (myLocationCategory) {
            Region.AUSTRALIA -> RadarLayer.FORECA_AUSTRALIA_RADAR
            Region.JAPAN -> RadarLayer.FORECA_JAPAN_RADAR
            Region.EU -> RadarLayer.FORECA_EU_RADAR
            Region.UNITED_STATES -> {
                if (myVariant == 0) RadarLayer.NWS_RADAR else RadarLayer.FORECA_NA_RADAR
            }
            else -> RadarLayer.FORECA_PRECIP_FORECAST_15MIN
        }
    }

    /**
     * The job is cancelled only while playing, since cancelPlaybackJob throws when no job exists.
     * Both flags are cleared in every case.
     */
    private fun stopPlayback() {
        if (playing) {
            Logger.logInfo("YoRadar::TileOverlayController", "stop")
            playStopEvent.dispatch(null)
            cancelPlaybackJob()
        }
        playing = false
        zoomChanged = false
    }

    private fun cancelPlaybackJob() {
        val job = playbackJob
            ?: error("Required value was null.")
        job.cancel()
        playbackJob = null
    }

    private fun schedulePlaybackFrameSwitch() {
        // Waits 350 ms, then switches the frame. The switch schedules the next one, which forms
        // the playback loop.
        playbackJob = scope.launch {
            delay(350L)
            playbackRunnable.run()
        }
    }

    private inner class PlaybackRunnable : Runnable {
        /**
         * Returns without rescheduling when playback has stopped, which ends the chain. Otherwise
         * it hides the current frame, shows the next ready one, reports its index and queues the
         * next switch.
         */
        override fun run() {
            if (!isPlaying()) {
                Logger.logDebug("YoRadar::TileOverlayController", "scheduleTimeMomentSwitch: run: playback stopped")
                return
            }
            val current = timeMoments.indexOf(currentMoment)
            val indexToShow = findIndexToShow()
            Logger.logDebug("YoRadar::TileOverlayController", "scheduleTimeMomentSwitch: switching: currentIndex=%d, indexToShow=%d", current, indexToShow)
            hideOverlay(currentMoment)
            setCurrentMoment(timeMoments[indexToShow])
            val moment = currentMoment
                ?: error("Required value was null.")
            showOverlay(moment)
            frameChangedEvent.dispatch(indexToShow)
            schedulePlaybackFrameSwitch()
        }
    }

    // Returns the first moment, starting from the current one, whose tiles are not loaded yet
    private fun findNextMomentToLoad(): RadarFrame? {
        // If the current frame itself is not fully loaded, the current frame is returned.
        // Otherwise the search runs from the current index to the end and then wraps to the start.
        // With 5 frames, current 2, and frames 0 to 3 ready, it returns frame 4; if frame 4 is
        // ready too, the result is null.
        val overlay = getOverlays().get(getOverlayKey(currentMoment))
            ?: error("Current overlay can't be null overlayCount=\$" + getOverlays().size + ", " + currentMoment + ", momentCount=" + timeMoments.size)
        if (overlay.getAllTilesLoaded()) {
            val current = currentMoment
                ?: error("Required value was null.")
            if (hasTilesFor(current)) {
                val index = timeMoments.indexOf(currentMoment)
                var next: RadarFrame? = null
                if (index < timeMoments.size - 1) {
                    next = timeMoments.subList(index, timeMoments.size).firstOrNull { !isMomentReady(it) }
                }
                if (next == null && index > 0) {
                    return timeMoments.subList(0, index).firstOrNull { !isMomentReady(it) }
                }
                return next
            }
        }
        return currentMoment
    }

    /**
     * Removes every ERROR tile from the repository's cache and resets the touched tile's frame
     * overlay. The event is posted through the scope rather than dispatched inline.
     */
    private fun invalidateErrorTiles(tileParams: StatefulTileParams) {
        Logger.logInfo("YoRadar::TileOverlayController", "invalidateErrorTiles: tileParams=$tileParams")
        scope.launch {
            errorTilesEvent.dispatch(null)
        }
        for (key in tileDataMap.keys) {
            val tileData = tileDataMap[key]
                ?: error("Required value was null.")
            val params = tileData.params
            if (tileStates.getState(params) == TileState.ERROR) {
                tileRepository.removeCachedTile(params)
            }
        }
        resetTileOverlay(tileParams.timeMoment)
    }
    /**
     * Has an effect only in debug builds, where addErrorOverlayIfNeeded created the layer.
     */
    fun toggleErrorOverlay() {
        errorTileLayer?.let {
            it.setVisible(!it.isVisible())
        }
    }
    fun resetCurrentOverlay() {
        resetTileOverlay(currentMoment)
    }
    /**
     * Does nothing beyond a log line when the frame has no wrapper.
     */
    private fun resetTileOverlay(moment: RadarFrame?) {
        Logger.logInfo("YoRadar::TileOverlayController", "resetTileOverlay: moment=$moment")
        val wrapper = getOverlays().get(getOverlayKey(moment))
        if (wrapper == null) {
            Logger.logDebug("YoRadar::TileOverlayController", "resetTileOverlay: overlay NOT found!")
            return
        }
        wrapper.reset()
    }
    private fun startPlayback(moment: RadarFrame?) {
        schedulePlaybackSwitch()
        // The start index is reported right away, before the first 350 ms switch.
        val index = timeMoments.indexOf(moment)
        frameChangedEvent.dispatch(index)
    }
    fun stop() {
        stopPlayback()
    }
    /**
     * The idle timer is restarted so the high-res pass can run once the map stays still.
     */
    fun onPauseClick() {
        Logger.logInfo("YoRadar::TileOverlayController", "onPauseClick")
        stopPlayback()
        ensureIdleTimer()
        lastActivityTime = Environment.nowMillis()
    }
    /**
     * Returns null when no tile exists at the point for the current zoom, or when the repository
     * holds no data for that tile. Otherwise it returns the tile's params together with its stored
     * state.
     */
    fun collectHighResTilesAt(point: GeoPoint, region: GeoBounds): StatefulTileParams? {
        val tile = TileMath.findTileAt(point, region, zoom) ?: return null
        val moment = currentMoment
            ?: error("Required value was null.")
        val params = TileParams(tile, moment, moment.api)
        val data = tileRepository.getTile(params) ?: return null
        return StatefulTileParams(params, data.state)
    }
    private fun schedulePlaybackSwitch() {
        // Guards against starting a second, parallel playback chain.
        check(playbackJob == null)
        schedulePlaybackFrameSwitch()
    }
    private fun getOverlays(): MutableMap<String, TileOverlayWrapper> {
        return overlayMap
    }
    private class TimeMomentComparator : Comparator<RadarFrame> {
        /**
         * Orders frames by ascending timestamp.
         */
        override fun compare(o1: RadarFrame, o2: RadarFrame): Int {
            return compareValues(o1.getTimestamp(), o2.getTimestamp())
        }
    }
}
