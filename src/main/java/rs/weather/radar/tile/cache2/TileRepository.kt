/*
 * Serves radar map tiles from a shared tile store and fills gaps by scaling a loaded lower-zoom
 * ancestor or merging loaded higher-zoom children while downloads run. getTile chooses between a
 * usable cached tile, a derived tile and a loading placeholder, and enqueueDownloads records which
 * tiles wait on which downloads in two TileTree maps plus pendingRequests. When a request
 * completes, the handler caches the result, resolves bigger-zoom waiters, then smaller-zoom
 * waiters, and only then drops the pending entry. capabilities must be set before getTile returns
 * anything, and clear detaches both listeners.
 */
package rs.weather.radar.tile.cache2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rs.lib.core.Environment
import rs.weather.radar.context.RadarDataSource
import rs.weather.radar.context.RequestManager
import rs.weather.radar.foreca.model.CapabilitiesData
import rs.weather.radar.logging.Logger
import rs.weather.radar.tile.TileParams
import rs.weather.radar.tile.image.TileRenderer
import rs.weather.radar.tile.task.TileParamTask

/**
 * Construction makes this instance the requestManager's listener, replacing whatever listener it
 * had.
 */
class TileRepository internal constructor(
  private val requestManager: RequestManager,
  private val requestFactory: RadarDataSource
) {
  /**
   * While null, getTile returns null; getChildParams needs it to hold image data with an extent
   * for the tile's api code.
   */
  var capabilities: CapabilitiesData? = null
  private var listener: TileCallback? = null

  /**
   * Completion handling starts on the Main dispatcher; only the scaling loop in
   * updateBiggerZoomWaiters moves to Dispatchers.Default.
   */
  private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)
  /**
   * Tiles above this zoom that are not high-res are fetched as their zoom-4 ancestor and scaled
   * up, instead of downloaded directly.
   */
  val baseZoom = 4
  private var tileFactory: TileTransform = TileScaler()
  private var tileCache: TileStore = TileCacheImpl

  // Map of base-zoom parents to child params waiting for them
  private val biggerZoomWaiters = TileTree()

  // Map of requested tiles to their children waiting for loading
  private val smallerZoomWaiters = TileTree()
  /**
   * Placeholder bytes for tiles still loading; empty until setLoadingTileData is called.
   */
  private var loadingTileData = ByteArray(0)
  private var errorTileData = ByteArray(0)

  // Requests sent to requestManager that have not finished yet
  private val pendingRequests = HashMap<String, TileParamTask>()
  private var closed = false

  companion object TileKeys {
    /**
     * For x=3, y=5, zoom=6 the key starts "3_5_6_" followed by the time moment; highRes is not
     * part of it, so a scaled and a high-res request for one tile share a pending entry.
     */
    private fun keyOf(params: TileParams): String {
      return "${params.x}_" +
        "${params.y}_" +
        "${params.zoom}_" +
        "${params.timeMoment}"
    }
  }

  init {
    requestManager.listener = object : RequestManager.RequestListener {
      override fun onRequestCompleted(request: TileParamTask) {
        // storeDownloadedTile must run first because both waiter updates read the downloaded tile
        // back from the cache; the pending entry stays until the end, so getTile calls made while
        // updateBiggerZoomWaiters is suspended do not submit the same request again.
        scope.launch {
          storeDownloadedTile(request)
          updateBiggerZoomWaiters(request)
          updateSmallerZoomWaiters(request)
          pendingRequests.remove(keyOf(request.params))
        }
      }
    }
  }

  /**
   * With requestManager.listener unset, completions of already submitted requests no longer reach
   * this repository.
   */
  fun clear() {
    closed = true
    pendingRequests.clear()
    this.listener = null
    requestManager.listener = null
  }

  fun isTileReady(tileParams: TileParams): Boolean {
    val tile = getCachedTile(tileParams)
    return tile != null && tile.isLoaded
  }

  /**
   * The listener argument is used only for this immediate callback; tiles that finish later are
   * reported to the listener set through setListener.
   */
  fun requestTile(params: TileParams, listener: TileCallback) {
    val tile = getTile(params)
    if (tile != null && tile.isLoaded && params.highRes == tile.params.highRes) {
      listener.onTileReady(tile)
    }
  }

  fun getTile(params: TileParams): TileData? {
    Logger.logDebug("YoRadar::TileRepository", "getTile: $params")
    if (capabilities == null) return null

    // A cached high-res tile satisfies any request, but a scaled tile satisfies only a request
    // that is not high-res.
    if (isTileUsable(params)) {
      return getCachedTile(params)
    }


    var needsLoading = false
    val lowerZoomParams = findLoadedParent(params)
    val hasLoadedParent = lowerZoomParams != null
    var tileData = getCachedTile(params)
    // A cached error tile is returned unchanged when no ancestor can stand in, so this path does
    // not retry the download.
    if (tileData != null && tileData.isError && !hasLoadedParent) {
      return tileData
    }

    // A scaled ancestor is good enough only when high-res is not asked for; otherwise a download
    // is still needed.
    needsLoading = !hasLoadedParent || params.highRes

    // params.zoom < extent.minZoom
    if (!isZoomSupported(params)) {
      // Below the extent's minZoom the tile is assembled from its children; if they are all
      // loaded, it is cached as high-res and no download is needed.
      tileData = buildTileFromChildren(params)
      needsLoading = tileData == null
      if (tileData != null) {
        params.highRes = true
        putTile(tileData)
      }
    }

    // params.highRes may have just been set above, which skips scaling from the parent.
    if (lowerZoomParams != null && !params.highRes) {
      tileData = generateTileFromParent(params, lowerZoomParams)
      if (tileData.isLoaded) {
        putTile(tileData)
      }
    }

    // Because a loaded derived tile was already cached, getOrCreateLoadingTile returns that tile
    // instead of a blank placeholder while the download runs.
    return if (needsLoading) getOrCreateLoadingTile(params) else tileData
  }

  /**
   * Downloads are queued before the cache is checked; a missing or error tile is replaced in the
   * cache by a loading placeholder.
   */
  private fun getOrCreateLoadingTile(params: TileParams): TileData {
    enqueueDownloads(params)

    val cached = getCachedTile(params)
    if (cached != null && !cached.isError) return cached
    val tile = TileData(params, TileState.STATE_LOADING, loadingTileData)
    putTile(tile)
    return tile
  }

  /**
   * Returns null unless every child is cached, loaded and free of errors.
   */
  private fun buildTileFromChildren(params: TileParams): TileData? {
    val childParams = getChildParams(params)
    val children = childParams.map { getCachedTile(it) }.takeIf { children ->
      children.all { it != null && it.isLoaded && !it.isError }
    } ?: return null

    val combinedData = TileRenderer.INSTANCE.mergeTiles(children.filterNotNull())
    Logger.logDebug("YoRadar::TileRepository", "getHigherResTileData: creating tile %s", params)

    return TileData(params, combinedData)
  }

  private fun generateTileFromParent(
    params: TileParams,
    lowerZoomParams: TileParams
  ): TileData {
    // lowerZoomParams comes from findLoadedParent, which returns only ancestors whose cached tile
    // was loaded when it checked.
    val parentTile = checkNotNull(getCachedTile(lowerZoomParams))
    return if (parentTile.isLoaded) {
      Logger.logDebug("YoRadar::TileRepository", "getTile: generating tile for: %s", params)
      checkNotNull(tileFactory.transformTile(params, parentTile))
    } else {
      TileData(params, TileState.STATE_ERROR, errorTileData)
    }
  }

  private fun enqueueDownloads(params: TileParams) {
    // For a zoom-7 tile that is not high-res, the zoom-4 ancestor is requested and the tile waits
    // on it in biggerZoomWaiters.
    var requestParams = params

    // Handle parent tile for missing high-res
    if (!params.highRes && params.zoom > baseZoom) {
      listener?.onTileRequested(params)
      val parentParams = getBaseZoomParent(params)
      biggerZoomWaiters.addChild(parentParams, params)
      requestParams = parentParams
    }

    // Avoids a second request for a key that is already in flight.
    if (pendingRequests.containsKey(keyOf(requestParams))) {
      return
    }

    val paramsToLoad = ArrayList<TileParams>()
    paramsToLoad.add(requestParams)

    // Handle children for non-existent zoom levels
    if (!isZoomSupported(params)) {
      // Each child is fetched as high-res and registered under params, unless it is already loaded
      // or already pending.
      paramsToLoad.clear() // do not request one big tile, but multiple smaller ones
      listener?.onTileRequested(params)
      for (childParams in getChildParams(params)) {
        childParams.highRes = true
        val cached = getCachedTile(childParams)
        if ((cached == null || !cached.isLoaded) &&
            !pendingRequests.containsKey(keyOf(childParams))
        ) {
          paramsToLoad.add(childParams)
          smallerZoomWaiters.addChild(params, childParams)
        }
      }
    }

    // Queue all required downloads
    for (p in paramsToLoad) {
      Logger.logDebug("YoRadar::TileRepository", "downloadTile: %s", p)
      listener?.onTileRequested(p)
      val request: TileParamTask = requestFactory.createTileLoader(p)
      pendingRequests[keyOf(p)] = request
      requestManager.submitRequest(request)
    }
  }

  private fun isZoomSupported(params: TileParams): Boolean {
    // Returns true when capabilities, image data or extent are missing, as no minZoom is known.
    return capabilities?.let { capabilities ->
      capabilities.getImageData(params.api.code)?.let { imageData ->
        imageData.extent?.let { extent ->
          extent.minZoom <= params.zoom
        }
      }
    } ?: true
  }

  private fun isTileUsable(params: TileParams): Boolean {
    val cachedTile = getCachedTile(params)
    return cachedTile != null &&
      cachedTile.isLoaded &&
      (cachedTile.params.highRes || params.highRes == cachedTile.params.highRes)
  }

  private fun findLoadedParent(params: TileParams?): TileParams? {
    if (params == null) return null
    if (params.zoom <= baseZoom) return null

    // For zoom 7 this checks zooms 6, 5, 4 and 3 in that order, so the nearest loaded ancestor
    // wins.
    for (zoom in (params.zoom - 1) downTo baseZoom - 1) {
      val testParams = tileFactory.paramsAtZoom(params, zoom)
      val cachedParentTile = getCachedTile(testParams)
      if (cachedParentTile != null && cachedParentTile.isLoaded) {
        return testParams
      }
    }

    return null
  }

  private fun getBaseZoomParent(params: TileParams): TileParams {
    return tileFactory.paramsAtZoom(params, baseZoom)
  }

  /**
   * Updates waiting requests for smaller zoom levels.
   */
  private fun updateSmallerZoomWaiters(task: TileParamTask) {
    val params = task.params
    // Runs for each finished child; it returns early while any sibling is missing or loading, so
    // the parent is built once, when the last sibling arrives.
    val parentParams = smallerZoomWaiters.findParent(params)
    val childrenParams = if (parentParams != null) smallerZoomWaiters.getChildren(parentParams) else null

    if (parentParams != null && childrenParams != null) {
      var hasError = false

      val children: MutableList<TileData> = ArrayList<TileData>()
      for (p in childrenParams) {
        val childTile: TileData? = getCachedTile(p)
        if (childTile == null || childTile.isLoading) {
          return  // Still loading some subtiles
        }

        if (childTile.isError) {
          hasError = true
        }

        children.add(childTile)
      }

      Logger.logDebug(
        "YoRadar::TileRepository",
        "updateWaitingSmallerZoomRequestsTileData: loaded all subtiles for %s",
        parentParams
      )

      // If any child failed, createTile receives isDone=false and the parent becomes an error
      // tile.
      var data: ByteArray? = null
      if (!hasError) {
        Logger.logDebug(
          "YoRadar::TileRepository",
          "updateWaitingSmallerZoomRequestsTileData: creating tile %s",
          parentParams
        )
        // merge data
        val childPlaceParams = getChildParams(parentParams)
        // Children are taken in getChildParams order, not waiting-list order, so the merge layout
        // matches subdivision.
        val childTiles = childPlaceParams.map {
          checkNotNull(getCachedTile(it))
        }

        data = TileRenderer.INSTANCE.mergeTiles(childTiles)
      }

      val parentTile = createTile(!hasError, data, parentParams)
      parentParams.highRes = true
      listener?.onTileReady(parentTile)

      // The parent is removed from both trees so that later completions do not build it again.
      biggerZoomWaiters.removeParent(parentParams)
      smallerZoomWaiters.removeParent(parentParams)
    }
  }

  /**
   * Updates waiting requests for higher zoom levels.
   */
  private suspend fun updateBiggerZoomWaiters(task: TileParamTask) {
    // Each waiting child gets an error tile unless the download succeeded with non-empty bytes; in
    // that case it is scaled from the freshly cached parent and replaces its cached placeholder.
    val success = task.isDone
    val value = task.value
    val params = task.params

    val waitingChildren = biggerZoomWaiters.getChildren(params)
    if (waitingChildren.isNullOrEmpty()) return

    withContext(Dispatchers.Default) {
      for (waitingParams in waitingChildren) {
        var tile = createTile(false, null, waitingParams)
        if (success && (value != null) && value.isNotEmpty()) {
          Logger.logDebug(
            "YoRadar::TileRepository", "onDownloadFinished: generating tile for: %s",
            waitingParams
          )

          val tileData = checkNotNull(getCachedTile(params))
          tile = checkNotNull(tileFactory.transformTile(waitingParams, tileData))
          removeCachedTile(waitingParams)
          putTile(tile)
        }

        listener?.onTileReady(tile)
      }
    }

    biggerZoomWaiters.removeParent(params)
  }

  private fun storeDownloadedTile(task: TileParamTask) {
    val isDone = task.isDone
    val value = task.value
    val params = task.params
    // Downloaded tiles are always marked high-res before they are cached.
    params.highRes = true

    val result = createTile(isDone, value, params)
    listener?.onTileReady(result)
  }

  private fun createTile(
    isDone: Boolean,
    value: ByteArray?,
    params: TileParams
  ): TileData {
    // On success value must be non-null; only loaded tiles receive a timestamp.
    val tile = TileData(params, if (isDone) checkNotNull(value) else errorTileData)
    if (isDone) {
      tile.timestamp = Environment.nowMillis()
      tile.state = TileState.STATE_LOADED
    } else {
      tile.state = TileState.STATE_ERROR
    }
    tileCache.putTile(tile)
    return tile
  }

  private fun putTile(tile: TileData) {
    tileCache.putTile(tile)
  }

  private fun getChildParams(params: TileParams): List<TileParams> {
    // isZoomSupported treats missing capabilities, image data or extent as supported, so the
    // callers, which act only on unsupported zooms, reach here only when all three exist.
    val caps = checkNotNull(capabilities)
    val minZoom = checkNotNull(
      checkNotNull(caps.getImageData(params.api.code)).extent
    ).minZoom
    return TileScaler.COMPANION.subdivide(params, minZoom)
  }

  fun getCachedTile(params: TileParams): TileData? {
    return this.tileCache.getTile(params)
  }

  fun removeCachedTile(tileParams: TileParams) {
    this.tileCache.removeTile(tileParams)
  }

  fun setLoadingTileData(loadingTileData: ByteArray) {
    this.loadingTileData = loadingTileData
  }

  fun setErrorTileData(errorTileData: ByteArray) {
    this.errorTileData = errorTileData
  }

  fun setListener(listener: TileCallback?) {
    this.listener = listener
  }
}
