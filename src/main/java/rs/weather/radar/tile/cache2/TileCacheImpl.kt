/*
 * Keeps tile data in a process-wide concurrent map and expires the whole map tileCacheKeepTime
 * after initTime. Setting initTime within the keep window of the previous value keeps the earlier
 * start and the cached tiles, while a later value clears them first. clearWhenExpired either
 * clears at once or arms a one-shot Timer whose tick clears the map and drops the timer.
 * removeWithCondition filters a snapshot of keys on a background coroutine.
 */
package rs.weather.radar.tile.cache2

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import rs.lib.core.Environment
import rs.lib.core.event.Event
import rs.lib.core.event.EventListener
import rs.lib.core.time.Timer
import rs.weather.radar.logging.Logger
import rs.weather.radar.tile.TileParams

/**
 * Tile provider with in memory cache.
 */
object TileCacheImpl : TileStore {

    interface TileCondition {
        fun matches(tileData: TileData): Boolean
    }

    /**
     * Keys come from buildKey, so putting a tile with equal params replaces the earlier entry.
     */
    private val cache = ConcurrentHashMap<String, TileData>()

    private var clearTimer: Timer? = null
    private val expiryListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            // Also stops and detaches the timer that fired, leaving clearTimer null.
            clearCacheAndCancelTimer()
        }
    }

    override fun getTile(params: TileParams): TileData? {
        val key = buildKey(params)
        return cache[key]
    }

    override fun putTile(tileData: TileData) {
        val params = tileData.params
        val key = buildKey(params)
        cache[key] = tileData
    }

    override fun removeTile(tileParams: TileParams) {
        cache.remove(buildKey(tileParams))
    }

    /**
     * Cancel clearing timer
     */
    fun cancelClear() {
        Logger.logDebug("TileCacheImpl", "cancelClear")
        val timer = clearTimer
        if (timer != null) {
            Logger.logDebug("TileCacheImpl", "cancelClear: stopping timer")
            timer.stop()
            timer.onTick.remove(expiryListener)
            clearTimer = null
        }
    }

    fun clearWhenExpired() {
        val now = Environment.nowMillis()
        // With a keep time of 600000 and dt of 200000, cacheTime is 400000 and the timer fires in
        // 400 s; with dt of 700000 the cache clears now. When dt is not positive, the delay is the
        // full keep time.
        val dt = now - initTime
        var cacheTime = tileCacheKeepTime
        cacheTime -= dt
        if (cacheTime <= 0) {
            Logger.logDebug("TileCacheImpl", "clearWhenExpired: clearing now ...")
            clearCacheAndCancelTimer()
            return
        }
        var delay = tileCacheKeepTime
        if (dt > 0) {
            delay = cacheTime
        }
        Logger.logDebug("TileCacheImpl", "clearWhenExpired: clear after ${delay / 1000} sec")
        // Stops any pending timer so only one clear is ever scheduled.
        cancelClear()
        val timer = Timer(delay, 1)
        clearTimer = timer
        timer.onTick.add(expiryListener)
        timer.start()
    }

    /**
     * Clear cached data and canceling timer. The data is cleared immediately.
     */
    fun clearCacheAndCancelTimer() {
        Logger.logDebug("TileCacheImpl", "clearCacheAndCancelTimer: items=${cache.size}")
        cancelClear()
        cache.clear()
    }

    fun removeWithCondition(condition: TileCondition) {
        // The keys are copied, so the loop walks a fixed snapshot: tiles added later are not
        // checked, and keys removed meanwhile hit the null check. The call returns before any
        // removal happens.
        val keys = HashSet(cache.keys)
        if (keys.isEmpty()) return
        GlobalScope.launch(Dispatchers.Default) {
            for (key in keys) {
                val tileData = cache[key]
                if (tileData == null || !condition.matches(tileData)) continue
                removeTile(tileData.params)
            }
        }
    }

    fun getCacheSize(): Int {
        return cache.size
    }

    /**
     * Time of tile init
     */
    var initTime: Long = 0
        set(value) {
            Logger.logDebug("TileCacheImpl", "setInitTime: initTime=$value, prev=$field")
            val prev = field
            if (prev != 0L) {
                // With prev 1000000 and a keep time of 600000, a value of 1500000 is valid and
                // returns without storing, so expiry still counts from prev. A value of 1700000
                // clears the cache and is stored. When prev is 0, the value is simply stored.
                val valid = value - prev < tileCacheKeepTime
                Logger.logDebug("TileCacheImpl", "setInitTime: cache valid=$valid")
                if (valid) return
                clearCacheAndCancelTimer()
            }
            field = value
        }

    /**
     * Tile cache keep time in milliseconds
     */
    var tileCacheKeepTime: Long = 0
        set(value) {
            Logger.logDebug("TileCacheImpl", "setTileCacheKeepTime: ${value / 1000}")
            field = value
        }

    @JvmStatic
    fun buildKey(tileParams: TileParams): String {
        val api = tileParams.api
        // x 3, y 5, zoom 7 give a key starting "3_5_7_", then the time moment, source index and
        // API code.
        return "${tileParams.x}_${tileParams.y}_${tileParams.zoom}_${tileParams.timeMoment}_${api.source.index}_${api.code}"
    }
}
