/*
 * Keeps the selected location, the user's home choice and an ordered list of recent locations, and
 * turns them into concrete location ids, weather requests and provider ids. Mutators do not notify
 * right away. They set flags on a pending LocationManagerDelta through requestDelta(), and apply()
 * posts that delta to the main-thread controller, which later dispatches it on onChange. The
 * "#home" placeholder is resolved by resolveId in a fixed order: geo-location when enabled, then
 * the fixed home, then the IP-detected location, then a built-in id. setGeoLocationMonitor must
 * run before start, dispose, setGeoLocationEnabled or the transient-weather search, since all of
 * them use the monitor.
 */
package yo.lib.model.location

import android.content.Context
import android.text.TextUtils
import com.crashlytics.android.Crashlytics
import java.util.Collections
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import rs.lib.Log
import rs.lib.RsSystemContext
import rs.lib.collections.CollectionUtil
import rs.lib.json.JsonUtil
import rs.lib.core.BuildFlags
import rs.lib.mp.RsRunnable
import rs.lib.core.event.Event
import rs.lib.core.event.EventListener
import rs.lib.mp.task.TaskEvent
import rs.lib.deferrer.Controller
import rs.lib.core.time.Timer
import rs.lib.event.DeltaEvent
import rs.lib.core.event.Signal
import rs.lib.util.GeneralUtil
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.model.location.geo.GeoLocationInfo
import yo.lib.model.location.geo.IGeoLocationMonitor
import yo.lib.model.server.LandscapeServer
import yo.lib.model.weather.WeatherManager
import yo.lib.model.weather.WeatherRequest
import yo.lib.model.weather.cache.WeatherCacheRecord

/**
 * Controls location and weather mapping
 *
 * Manages default location: home or selected
 */
class LocationManager {
    /**
     * Assigned once in init from the system context singleton.
     */
    private val myContext: Context

    /**
     * Fired by dispatchOnChange with a DeltaEvent that carries the delta collected since the
     * previous apply(). It is never fired directly from a mutator.
     */
    @JvmField
    val onChange = Signal<Event>()
    /**
     * Fired synchronously by setFavoriteLocation with the entry's old and new list index, unlike
     * onChange, which is posted.
     */
    @JvmField
    val onRecentMoved = Signal<RecentMoved>()

    /**
     * Selected location id, "#home" stands for the home location.
     *
     * Use only non-normalized ids. The resolved ones can lead to troubles.
     *
     * @see .resolveHomeId
     */
    var selectedId: String? = "#home"
        get() {
            assertThread()
            return field
        }
        /**
         * Only selectLocation and readFavoriteLocationsJson assign it. Both store the raw id as
         * given, not the resolved one.
         */
        private set(value) {
            assertThread()
            field = value
        }

    /**
     * Its locationId is what "#home" resolves to while geo-location is enabled. It is also the
     * reference point for distances in the transient-weather search.
     */
    val geoLocationInfo = GeoLocationInfo()

    /**
     * Ids of recent locations
     */
    private var myRecentLocations: MutableList<String> = ArrayList()

    /**
     * Per-id favorite flags. Every id in myRecentLocations needs an entry here, because
     * purgeOldRecents, findLastFavoriteLocationIndex, isFavorite and writeRecentLocationsJson look
     * entries up with !! and throw NullPointerException on a missing one.
     */
    private val myRecentLocationMap = HashMap<String, RecentLocation>()

    /**
     * User-chosen home id, second in resolveId's order. It is null until setFixedHomeId or a first
     * geo fix sets it.
     */
    private var myFixedHomeId: String? = null

    /**
     * Third in resolveId's order. It is filled from saved JSON or by the IP detection task, and
     * cleared by discardIpLocationInfo.
     */
    private var myIpLocationInfo: IpLocationInfo? = null
    /**
     * When true, resolveId prefers the geo-location for "#home", and updateGeoLocationWatching
     * attaches the geo listener.
     */
    private var myIsGeoLocationEnabled: Boolean = false

    /**
     * Records whether the listener is currently attached to the monitor. Comparing it with
     * myIsGeoLocationEnabled keeps the listener from being added or removed twice.
     */
    private var myIsMonitoringGeoLocation: Boolean = false

    /**
     * Radius around the current geo-location within which weather of a previously visited geo-location is reused
     */
    private var myTransientWeatherRadiusMeters = (15 * 1000).toLong()

    /**
     * Reading this before setGeoLocationMonitor throws UninitializedPropertyAccessException.
     */
    private lateinit var myGeoLocationMonitor: IGeoLocationMonitor

    /**
     * Pending change set, or null when nothing is pending. requestDelta creates it lazily, and
     * apply() takes it and resets it to null.
     */
    private var myDelta: LocationManagerDelta? = null

    /**
     * Set by startIpLocationDetectTask. It is cleared on a successful finish or by dispose, but
     * stays set after an error or a cancel.
     */
    private var myIpLocationDetectTask: LocationInfoDownloadTask? = null

    /**
     * Created and started in start(), and stopped and dropped in dispose().
     */
    private var myLiveTimer: Timer? = null

    /**
     * While false, assertThread returns at once and does nothing.
     */
    private var myIsMainThreadProtectionEnabled = false

    /**
     * When a new geo-location is detected
     */
    private val onLastGeoLocationChange = object : EventListener<Event> {
        // Runs when the monitor reports a new geo-location.
        override fun onEvent(e: Event?) {

            assertThread()

            // With no fixed home yet, the first geo fix becomes the fixed home and "#home" gets
            // selected, through addFirstAutoDetectedLocation. A null info from the collection only
            // selects "#home".
            if (myFixedHomeId == null) {
                val locationId = geoLocationInfo.locationId
                val info = LocationInfoCollection.geti().get(locationId)

                addFirstAutoDetectedLocation(info)
                requestDelta().home = true
                requestDelta().lastGeoLocation = true
            }
            // With geo-location enabled, a new fix changes what "#home" resolves to, so home is
            // flagged again.
            if (myIsGeoLocationEnabled) {
                requestDelta().home = true
            }
            // Posts whatever delta has built up, so listeners hear about the new fix.
            this@LocationManager.apply()
        }
    }

    init {
        assertThread()

        myContext = RsSystemContext.geti().context
    }

    /**
     * Detaches the geo listener if attached, disposes the monitor, cancels the IP task and stops
     * the timer. The monitor must have been set, since it is disposed unconditionally.
     */
    fun dispose() {
        assertThread()

        if (myIsMonitoringGeoLocation) {
            myGeoLocationMonitor.onLastGeoLocationChange.remove(onLastGeoLocationChange)
            myIsMonitoringGeoLocation = false
        }
        myGeoLocationMonitor.dispose()
        myIpLocationDetectTask?.cancel()
        myIpLocationDetectTask = null
        myLiveTimer?.stop()
        myLiveTimer = null
    }

    /**
     * Brings monitoring in line with the stored geo flag, so flags read from JSON take effect
     * here. It then starts a Timer with a period of 60 * 1000 = 60000.
     */
    fun start() {

        assertThread()
        updateGeoLocationWatching()

        val f = Timer(60 * 1000L)
        f.start()
        myLiveTimer = f
    }

    /**
     * Brings listener and monitoring into line with myIsGeoLocationEnabled. When the two already
     * agree it returns early, so repeated calls neither add the listener twice nor request
     * monitoring twice.
     */
    private fun updateGeoLocationWatching() {

        assertThread()

        val value = myIsGeoLocationEnabled

        if (myIsMonitoringGeoLocation == value) {
            return
        }

        myIsMonitoringGeoLocation = value
        // Disabling removes the listener before releasing monitoring.
        if (!value) {
            myGeoLocationMonitor.onLastGeoLocationChange.remove(onLastGeoLocationChange)
            myGeoLocationMonitor.releaseMonitoring()
            return
        }

        // Enabling adds the listener before requesting monitoring, so the first reported fix is
        // not missed.
        myGeoLocationMonitor.onLastGeoLocationChange.add(onLastGeoLocationChange)
        myGeoLocationMonitor.requestMonitoring()
    }

    /**
     * Bulk initial fill. Both collections must be empty, or IllegalStateException is thrown. Every
     * entry becomes a favorite, and nothing is trimmed or flagged. A duplicate throws in debug
     * builds and is skipped otherwise, so ["a","b","a"] gives [a, b].
     */
    fun putToRecents(recents: List<String>) {

        assertThread()

        Log.info(LOG_TAG, "putToRecents: %d", recents.size)

        if (!myRecentLocations.isEmpty() || !myRecentLocationMap.isEmpty()) {
            throw IllegalStateException("Recents NOT empty")
        }

        var i = 0
        val cnt = recents.size
        while (i < cnt) {
            val s = recents[i]
            if (myRecentLocations.contains(s)) {
                if (BuildFlags.debug) {
                    throw IllegalStateException("Duplicate location $s")
                }
                i++
                continue
            }
            myRecentLocations.add(s)
            myRecentLocationMap[s] = RecentLocation(true)
            i++
        }
    }

    /**
     * Drops entries from the tail while more than MAX_RECENT_LOCATIONS_COUNT remain. It stops at
     * the first favorite it meets there, so a favorite at the tail can leave the list above 70.
     * With 72 entries and two non-favorites at the end, both go and 70 remain.
     */
    private fun purgeOldRecents() {

        assertThread()

        while (myRecentLocations.size > MAX_RECENT_LOCATIONS_COUNT) {
            val s = myRecentLocations[myRecentLocations.size - 1]
            val o = myRecentLocationMap[s]!!
            if (o.isFavorite) {
                break
            }
            myRecentLocations.removeAt(myRecentLocations.size - 1)
            myRecentLocationMap.remove(s)

            if (BuildFlags.debug && myRecentLocations.contains(s)) {
                throw IllegalStateException("Duplicate location id $s")
            }
            Log.info(LOG_TAG, "removeOldRecents: removing %s", s)
        }
    }

    /**
     * Returns the head of the list, or null when there are no recents.
     */
    fun getRecentLocation(): String? {

        assertThread()

        return if (myRecentLocations.isEmpty()) null else myRecentLocations[0]
    }

    /**
     * Throws NullPointerException for an id with no entry in the map, so check hasRecent first.
     */
    fun isFavorite(s: String?): Boolean {

        assertThread()

        val o = myRecentLocationMap[s]!!
        return o.isFavorite
    }

    /**
     * Empties both collections and flags everything. apply() is still needed for listeners to hear
     * of it.
     */
    fun clearRecents() {

        assertThread()

        myRecentLocations.clear()
        myRecentLocationMap.clear()

        invalidate()
    }

    /**
     * Same as selectLocation(id, false), so the id also goes into recents.
     */
    fun selectLocation(id: String) {
        assertThread()

        selectLocation(id, false)
    }

    /**
     * Does nothing when the raw id equals selectedId. "#home" and the id it resolves to count as
     * different. Unless skipRecents is set, the location must exist in LocationInfoCollection, or
     * the selection is left unchanged. The raw id is then moved to the front of the non-favorite
     * recents. Finally the raw id is stored and selection is flagged.
     */
    fun selectLocation(id: String, skipRecents: Boolean) {

        assertThread()

        Log.info(LOG_TAG, "selectLocation: id=%s, sr=%b", id, skipRecents)

        if (GeneralUtil.equalsNullSafe(selectedId, id)) {
            return
        }

        // When this is null, the recents step is skipped and the id is still selected.
        val s = resolveId(id)
        if (s != null && !skipRecents) {
            // In debug builds "#home" throws here. Otherwise it is reported and carries on, and
            // putToRecents later swaps it for the resolved id.
            if ("#home" == id) {
                val e = IllegalStateException("Home location not allowed in recents")
                if (BuildFlags.debug) {
                    throw e
                }
                Crashlytics.logException(e)
            }
            val info = LocationInfoCollection.geti().get(s)
            GeneralUtil.requireNotNull(info, "info missing, id=" + id)
            // An unknown location ends the call with the previous selection kept.
            if (info == null) {
                Crashlytics.logException(IllegalStateException("info missing, id=" + id))
                return
            }

            // Passes the raw id, not the resolved one, to recents.
            putToRecentsAndPurgeOld(id)
        }
        selectedId = id
        requestDelta().selection = true
    }

    /**
     * Inserts first, then trims. The new entry sits just after the leading favorites, so the trim
     * removes older non-favorites from the tail instead.
     */
    fun putToRecentsAndPurgeOld(id: String) {

        assertThread()

        if ("#home" == id) {
            val e = IllegalStateException("Home location not allowed in recents")
            if (BuildFlags.debug) {
                throw e
            }
            Crashlytics.logException(e)
        }
        putToRecents(id)
        purgeOldRecents()
    }

    /**
     * Moves the id, or inserts it, at the slot right after the leading run of favorites. An id
     * that is already a favorite is left where it is. With [F1, F2, a, b] and "b", it removes b,
     * finds last favorite index 1 and inserts at 2, giving [F1, F2, b, a]. No trim and no delta
     * happen here.
     */
    private fun putToRecents(locationId: String?) {

        assertThread()

        var locationId = locationId

        Log.info(LOG_TAG, "putToRecents: %s", locationId)

        // An empty or null id throws in debug builds. Otherwise it is only logged, and execution
        // continues.
        if (TextUtils.isEmpty(locationId)) {
            if (BuildFlags.debug) {
                throw RuntimeException("locationId can't be null or empty")
            }
            Log.error("locationId can't be null or empty")
        }

        // Outside debug builds, "#home" is logged with the current stack and replaced by its
        // resolved id.
        if ("#home" == locationId) {
            if (BuildFlags.debug) {
                throw RuntimeException("Home location not allowed in recents")
            }
            val thread = Thread.currentThread()
            Log.severe("Home location not allowed in recents", GeneralUtil.stackTraceToString(thread.stackTrace))
            locationId = resolveId(locationId)!!
        }

        val exists = myRecentLocationMap.containsKey(locationId)
        if (exists) {
            val location = myRecentLocationMap[locationId]!!
            if (location.isFavorite) {
                return
            }
            myRecentLocations.remove(locationId)
        }

        // -1 means the list does not start with a favorite, so the id goes to index 0.
        val lastFavorite = findLastFavoriteLocationIndex()

        val insertAfter = if (lastFavorite >= 0) lastFavorite + 1 else 0
        if (BuildFlags.debug && myRecentLocations.contains(locationId)) {
            throw IllegalStateException("Duplicate location id=" + locationId)
        }
        if (!myRecentLocations.contains(locationId)) {
            myRecentLocations.add(insertAfter, locationId!!)
        }
        // Only a new id gets a non-favorite entry. An existing entry keeps its object.
        if (!exists) {
            myRecentLocationMap[locationId!!] = RecentLocation()
        }
        if (BuildFlags.debug && (!myRecentLocations.contains(locationId) || !myRecentLocationMap.containsKey(locationId))) {
            throw IllegalStateException("Inconsistent recent location collection state")
        }
    }

    /**
     * List.remove only drops the first match, so the list is checked again for leftover copies.
     * Then the map entry is dropped and recents are flagged.
     */
    fun removeRecent(locationId: String) {

        assertThread()

        Log.info(LOG_TAG, "removeRecent: %s", locationId)

        myRecentLocations.remove(locationId)
        // In debug builds a leftover copy raises DuplicateRecentLocationException.
        if (BuildFlags.debug && myRecentLocations.contains(locationId)) {
            throw DuplicateRecentLocationException("Location was NOT removed $locationId")
        }
        // In release builds every remaining copy is filtered out, and the field now points to a
        // new list instance.
        if (myRecentLocations.contains(locationId)) {
            val list = CollectionUtil.filter(myRecentLocations, object : CollectionUtil.Condition<String>() {
                override fun condition(): Boolean {
                    return item != locationId
                }
            })
            myRecentLocations = list
        }
        myRecentLocationMap.remove(locationId)

        requestDelta().recents = true
    }

    /**
     * "#home" always throws, and an id missing from recents throws RuntimeException. If the flag
     * already has the requested value, nothing happens. Otherwise the entry is taken out and put
     * back just after the leading favorites. For [F1, a, b] favoriting b: old index 2, list [F1,
     * a], last favorite 0, insert at 1, giving [F1, b, a] and RecentMoved(2, 1).
     */
    fun setFavoriteLocation(locationId: String, value: Boolean) {

        assertThread()

        Log.info(LOG_TAG, "setFavoriteLocation: %s, %b", locationId, value)

        if ("#home" == locationId) {
            throw RuntimeException("Home location not allowed in favorites")
        }

        val id = resolveId(locationId)!!

        if (TextUtils.isEmpty(id)) {
            Crashlytics.logException(IllegalStateException("locationId can't be null or empty"))
        }
        if (!myRecentLocationMap.containsKey(id)) {
            throw RuntimeException("unknown location id" + id)
        }
        val location = myRecentLocationMap[id]!!
        if (location.isFavorite == value) {
            return
        }
        // The flag is set before the reinsert position is computed. An entry that was a favorite
        // but is being unfavorited lands after the remaining leading favorites: [F1, F2, a]
        // becomes [F2, F1, a].
        location.isFavorite = value
        // Despite its name, this holds the old index that is reported as RecentMoved.from.
        val insertAfter = myRecentLocations.indexOf(id)
        myRecentLocations.remove(id)
        val lastFavorite = findLastFavoriteLocationIndex()
        val currentIndex = if (lastFavorite >= 0) lastFavorite + 1 else 0
        val contains = myRecentLocations.contains(locationId)
        if (BuildFlags.debug && contains) {
            throw IllegalStateException("Duplicate location $locationId")
        }
        if (!contains) {
            myRecentLocations.add(currentIndex, id)
        }
        onRecentMoved.dispatch(RecentMoved(insertAfter, currentIndex))
        requestDelta().selection = true
    }

    /**
     * Scans from the head while entries are favorites and returns the last such index. It returns
     * -1 for an empty list or a non-favorite head. Favorites after the first non-favorite are not
     * counted, so [F, F, a, F] gives 1.
     */
    private fun findLastFavoriteLocationIndex(): Int {

        assertThread()

        var result = -1
        var i = 0
        val n = myRecentLocations.size
        while (i < n) {
            val s = myRecentLocations[i]
            val location = myRecentLocationMap[s]!!
            if (!location.isFavorite) {
                break
            }
            result = i
            i++
        }
        return result
    }

    /**
     * Same as the two-argument form without turning entries into favorites.
     */
    @Throws(JSONException::class)
    fun readRecentLocationsJson(json: JSONObject?) {

        assertThread()

        readRecentLocationsJson(json, false)
    }

    /**
     * A null json returns without touching anything. Otherwise the recents list is replaced with a
     * new instance, built in stored order from at most the first 70 array entries.
     */
    @Throws(JSONException::class)
    fun readRecentLocationsJson(json: JSONObject?, migrateToFavorites: Boolean) {

        assertThread()

        if (json == null) {
            return
        }

        val array = JsonUtil.toJsonArray(json.get("location"))
        // Only the first 70 entries are read. With 100 stored and 3 of those 70 skipped, 67
        // remain, and later entries are not used to fill the gaps.
        val count = Math.min(array.length(), MAX_RECENT_LOCATIONS_COUNT)

        myRecentLocations = ArrayList()

        Log.info(LOG_TAG, "readRecentLocationsJson: %d", count)

        for (i in 0 until count) {
            val o = array.get(i)
            // Entries that are not objects are logged and skipped. An object without "id" throws
            // NullPointerException.
            if (o !is JSONObject) {
                Log.severe("LocationManager.readRecentLocationsJson()", "ob=" + o)
                continue
            }

            val jsonObject = array.getJSONObject(i)
            val id = JsonUtil.getAttribute(jsonObject, "id") ?: throw NullPointerException("id is null")
            // migrateToFavorites turns every restored entry into a favorite, whatever its stored
            // flag says.
            val favorite = JsonUtil.getBoolean(jsonObject, "isFavorite", false) || migrateToFavorites

            var locationId = LocationUtil.normalizeIdNotNull(id)

            // Ids that LocationInfoCollection does not know are reported and dropped.
            if (LocationInfoCollection.geti().get(locationId) == null) {
                Log.warn("LocationManager.readRecentLocationsJson() " + "info missing, location restore skipped")
                Crashlytics.setString("id", locationId)
                Crashlytics.logException(IllegalStateException("info missing, location restore skipped"))
                continue
            }

            myRecentLocations.add(locationId)
            myRecentLocationMap[locationId] = RecentLocation(favorite)
        }

        // Flags everything. Listeners hear of it only after apply().
        myDelta = requestDelta()
        myDelta!!.all = true
    }

    /**
     * Restores the geo flag, geo and IP location info, the fixed home and the selection. The fixed
     * home is reset to null first, so a missing or unknown "homeLocationId" leaves no fixed home.
     * The geo flag is stored without touching monitoring. start() or a later setGeoLocationEnabled
     * brings monitoring into line.
     */
    @Throws(JSONException::class)
    fun readFavoriteLocationsJson(json: JSONObject?) {
        assertThread()

        if (json == null) {
            return
        }

        myFixedHomeId = null

        myIsGeoLocationEnabled = JsonUtil.getBoolean(json, "geoLocationEnabled", false)

        /*geo-location*/
        val geoLocation = if (json.has("geoLocation")) json.getJSONObject("geoLocation") else null
        val lastGeoLocation = if (json.has("lastGeoLocation")) json.getJSONObject("lastGeoLocation") else null
        // Geo info is read when either key is present. Either object may be null when passed on.
        if (geoLocation != null || lastGeoLocation != null) {
            geoLocationInfo.readJson(geoLocation, lastGeoLocation)
            geoLocationInfo.apply()
        }

        if (json.has("ipLocation")) {
            val jsonObject = json.getJSONObject("ipLocation")
            // An existing IpLocationInfo is reused and overwritten from the JSON.
            if (myIpLocationInfo == null) {
                myIpLocationInfo = IpLocationInfo()
            }
            myIpLocationInfo!!.readJson(jsonObject)
        }

        /*home*/
        val homeLocationId = JsonUtil.getAttribute(json, "homeLocationId")
        if (homeLocationId != null) {
            // A home id is accepted only if the collection knows it. Since the fixed home was just
            // reset to null, setFixedHomeId only stores it and flags home, without pushing
            // anything to recents.
            if (LocationInfoCollection.geti().get(homeLocationId) != null) {
                try {
                    setFixedHomeId(homeLocationId)
                } catch (e: DuplicateRecentLocationException) {
                    Log.logException(e)
                    Crashlytics.logException(e)
                }
            } else {
                Log.warn("home not found in LocationInfoCollection, homeId=$homeLocationId")
            }
        }

        val selectedId = JsonUtil.getAttribute(json, "selectedId")
        if (selectedId != null) {
            // Resolution is used only to check that the location exists. The raw id is what gets
            // stored.
            val resolvedSelectedId = resolveId(selectedId)
            if (LocationInfoCollection.geti().get(resolvedSelectedId) == null) {
                Log.warn("selectedId not found in LocationInfoCollection, resolvedSelectedId=" + resolvedSelectedId)
                // An unknown selection falls back to the fixed home if one was restored, or else
                // to "#home".
                this.selectedId = if (myFixedHomeId != null) myFixedHomeId else "#home"
            } else {
                this.selectedId = selectedId
            }
        }

        myDelta = requestDelta()
        myDelta!!.all = true
    }

    /**
     * Writes a "location" array in list order, so readRecentLocationsJson restores the same order.
     * Each item is {"id"}, plus "isFavorite": true only for favorites. Ids that
     * LocationInfoCollection does not know are reported and left out.
     */
    fun writeRecentLocationsJson(json: JSONObject?) {
        assertThread()

        Log.info(LOG_TAG, "writeRecentLocationsJson: %d", myRecentLocations.size)

        val array = JSONArray()
        JsonUtil.setArray(json, "location", array)
        var i = 0
        val n = myRecentLocations.size
        while (i < n) {
            val id = myRecentLocations[i]

            val info = myRecentLocationMap[id]
            if (LocationInfoCollection.geti().get(id) == null) {
                Crashlytics.setString("id", id)
                Crashlytics.logException(IllegalStateException("location info is null, save skipped"))
                i++
                continue
            }

            val ob = JSONObject()
            JsonUtil.setString(ob, "id", id)

            if (info!!.isFavorite) {
                JsonUtil.setBoolean(ob, "isFavorite", true)
            }
            try {
                // A JSONException from put is swallowed, and that item is missing from the output.
                array.put(array.length(), ob)
            } catch (e: JSONException) {
            }

            i++
        }
    }

    /**
     * Counterpart of readFavoriteLocationsJson for geoLocationEnabled, homeLocationId, selectedId,
     * geoLocation and ipLocation. The geoLocation object is always written. ipLocation is written
     * only when known.
     */
    fun writeFavoriteLocationsJson(json: JSONObject?) {
        assertThread()

        JsonUtil.setBoolean(json, "geoLocationEnabled", myIsGeoLocationEnabled)
        JsonUtil.setString(json, "homeLocationId", myFixedHomeId)
        JsonUtil.setString(json, "selectedId", selectedId)
        var ob = JSONObject()
        geoLocationInfo.writeJson(ob)
        JsonUtil.setObject(json, "geoLocation", ob)
        if (myIpLocationInfo != null) {
            ob = JSONObject()
            myIpLocationInfo!!.writeJson(ob)
            JsonUtil.setObject(json, "ipLocation", ob)
        }
    }

    fun getIpLocationInfo(): IpLocationInfo? {

        assertThread()

        return myIpLocationInfo
    }

    /**
     * After this, resolveId falls back to the built-in id when there is neither geo-location nor
     * fixed home, and startIpLocationDetectTask may run again. No delta is requested.
     */
    fun discardIpLocationInfo() {

        assertThread()

        myIpLocationInfo = null
    }

    /**
     * Maps a raw id to a concrete one. A null id gives null, and ids other than "#home" go through
     * LocationUtil.normalizeId. For "#home" the order is: geo-location id if enabled and known,
     * fixed home, IP location id, then the literal fallback id. With geo disabled and fixed home
     * "123", the result is "123".
     */
    fun resolveId(id: String?): String? {

        var result: String? = null

        assertThread()

        if (id == null) {
            return null
        }

        if ("#home" == id) {

            // A missing geo fix does not stop resolution. It falls through to the fixed home.
            if (myIsGeoLocationEnabled) {
                result = geoLocationInfo.locationId
                if (result != null) {
                    return result
                }
            }

            result = myFixedHomeId
            if (result != null) {
                return result
            }

            // Without IP info, the built-in fallback id is returned.
            result = if (myIpLocationInfo != null) (myIpLocationInfo as IpLocationInfo).locationId else "2640729"
        } else {
            result = LocationUtil.normalizeId(id)
        }

        return result
    }

    /**
     * Resolves the id, then asks its LocationInfo for the city id. An unknown location is reported
     * and gives null.
     */
    fun resolveCityId(id: String?): String? {

        assertThread()

        var locationId: String? = resolveId(id)
        val info = LocationInfoCollection.geti().get(locationId)
        if (info == null) {
            Crashlytics.setString("locationId", id)
            Crashlytics.logException(IllegalStateException("location not found for id"))
            return null
        }

        locationId = info.resolveCityId()

        return locationId
    }

    /**
     * Tells the weather home location (for weather in new tab and notification)
     *
     * @return normalized id
     */
    fun resolveHomeId(): String {
        // Equals resolveId("#home"). The !! throws NullPointerException if that resolution gives
        // null.
        assertThread()

        return resolveId("#home")!!
    }

    /**
     * Provides real preference of the user about home location (undefined by default)
     *
     * @return normalized id
     * null if it is not defined
     *
     * @see .resolveHomeId
     */
    fun getFixedHomeId(): String? {

        assertThread()

        return myFixedHomeId
    }

    /**
     * Sets the home location user desire
     */
    fun setFixedHomeId(value: String?) {
        // Does nothing when the value is unchanged. Replacing one non-null home with another
        // pushes the old home into recents, without a trim, and flags everything. Setting the
        // first home only flags home. A null value is logged and still stored.
        assertThread()

        if (GeneralUtil.equalsNullSafe(myFixedHomeId, value)) {
            return
        }

        GeneralUtil.requireNotNull(value, "Setting fixedHomeId to null")
        if (value == null) {
            Log.warn("setFixedHomeId(), myFixedHomeId is null")
        }

        val oldHomeValue = myFixedHomeId
        myFixedHomeId = value

        // No purgeOldRecents follows, so recents can go above 70 until the next trim.
        if (value != null && oldHomeValue != null) {
            putToRecents(oldHomeValue)
            requestDelta().all = true
        }

        requestDelta().home = true
    }

    fun isFixedHomeDefined(): Boolean {
        return myFixedHomeId != null
    }

    val lastGeoLocationId: String?
        get() {

            assertThread()

            return geoLocationInfo.locationId
        }

    fun isGeoLocationEnabled(): Boolean {
        assertThread()

        return myIsGeoLocationEnabled
    }

    /**
     * A change flags home and attaches or detaches the geo listener at once, so the monitor must
     * already be set.
     */
    fun setGeoLocationEnabled(value: Boolean) {
        assertThread()

        if (myIsGeoLocationEnabled == value) {
            return
        }

        myIsGeoLocationEnabled = value
        requestDelta().home = true
        updateGeoLocationWatching()
    }

    /**
     * Hands the pending delta to the main-thread controller and clears myDelta. Later changes
     * therefore start a fresh delta. Returns true only when a delta was posted. Listeners get
     * onChange when the controller runs the posted runnable, not during this call.
     */
    fun apply(): Boolean {

        assertThread()

        val c = RsSystemContext.geti().mainThreadController as Controller

        val delta = myDelta
        if (delta != null) {
            myDelta = null
            c.post(object : RsRunnable {
                override fun run() {
                    this@LocationManager.dispatchOnChange(delta)
                }
            })
            return true
        }

        return false
    }

    /**
     * Wraps the delta in a DeltaEvent of the default type for onChange listeners.
     */
    private fun dispatchOnChange(delta: LocationManagerDelta) {

        assertThread()

        val a = DeltaEvent(Event.defaultType(), delta)
        onChange.dispatch(a)
    }

    /**
     * Marks the info auto-detected and sets a landscape on it, or on its city's info when it is a
     * district. It then makes info.id the fixed home. In every case, including a null info,
     * "#home" is selected without touching recents.
     */
    fun addFirstAutoDetectedLocation(info: LocationInfo?) {
        assertThread()

        if (info != null) {
            info.isAutoDetected = true
            val id = info.id

            val serverInfo = info.serverInfo
            var v = info
            // A district's landscape is set on its city's entry, looked up by serverInfo.cityId.
            if (serverInfo.isDistrict) {
                v = LocationInfoCollection.geti().get(serverInfo.cityId)
            }
            // Any landscape other than this one is replaced with "#global".
            if ("com.yowindow.village" != v.landscapeId) {
                v.landscapeId = "#global"
            }
            // The district's own id, not the city's, becomes home.
            setFixedHomeId(id)
        }
        selectLocation("#home", true)
    }

    /**
     * Selects "#home" without adding it to recents, then sets the fixed home. This order means the
     * home flag lands in the same pending delta as the selection.
     */
    fun selectHomeLocation(info: LocationInfo) {
        assertThread()

        val id = info.id
        selectLocation("#home", true)
        setFixedHomeId(id)
    }

    /**
     * Every call before the next apply() returns the same object, so flags set by different
     * mutators add up into one onChange.
     */
    fun requestDelta(): LocationManagerDelta {
        assertThread()

        if (myDelta == null) {
            myDelta = LocationManagerDelta()
        }
        return myDelta!!
    }

    fun invalidate() {
        assertThread()

        requestDelta().all = true
    }

    /**
     * The first call just stores the monitor. Passing the same monitor again does nothing. A
     * different monitor causes the old one to be disposed before it is replaced.
     */
    fun setGeoLocationMonitor(monitor: IGeoLocationMonitor) {
        assertThread()

        if (!::myGeoLocationMonitor.isInitialized) {
            myGeoLocationMonitor = monitor
        } else {
            if (myGeoLocationMonitor == monitor) {
                return
            }

            myGeoLocationMonitor.dispose()
            myGeoLocationMonitor = monitor
        }
    }

    val geoLocationMonitor: IGeoLocationMonitor
        get() {
            assertThread()

            return myGeoLocationMonitor
        }

    /**
     * Compares raw strings. "#home" or an unnormalized id does not match its resolved form.
     */
    fun hasRecent(id: String?): Boolean {
        assertThread()

        return myRecentLocations.indexOf(id) != -1
    }

    /**
     * Tell exactly what provider should serve the location
     */
    fun findProviderId(id: String?, requestId: String): String? {

        // Returns an explicitly chosen provider, or null to leave the choice to the caller. An
        // unknown city gives null. For "#home" with a weather station and a "current" request, the
        // location's "current" provider is returned unchanged. Otherwise it uses the location's
        // own provider, falling back to WeatherManager when the client dictates that request type.
        assertThread()

        val city = resolveCityId(id)
        val info = LocationInfoCollection.geti().get(city)
        if (info == null) {
            return null
        }

        //if home has a station - use its current weather provider
        if (GeneralUtil.equalsNullSafe(id, "#home") && "current" == requestId && info.stationInfo != null) {
            return info.getProviderId("current")
        }

        var providerId = info.getProviderId(requestId)
        if (providerId == null && WeatherManager.geti().isClientDictatesProvider(requestId)) {
            providerId = WeatherManager.geti().resolveProviderId(requestId)
        }

        // A "forecast" request resolving to "nws" for a location outside the USA gets "yrno"
        // instead.
        if ("forecast" == requestId && "nws" == providerId && !info.isUsa) {
            providerId = "yrno"
        }

        return providerId
    }

    /**
     * Resolves provider for location and request type
     */
    fun resolveProviderId(id: String?, requestId: String): String? {

        // Tries each source in turn until one gives a provider: findProviderId, WeatherManager's
        // configured id, the location's server default, the USA forecast provider for US forecast
        // requests, and finally WeatherManager.resolveProviderId. The "nws" outside-USA rule is
        // applied at the end.
        assertThread()

        val city = resolveCityId(id)
        val info = LocationInfoCollection.geti().get(city)
        var providerId = findProviderId(id, requestId)
        if (providerId == null) {
            providerId = WeatherManager.geti().getProviderId(requestId)
        }
        if (providerId == null) {
            providerId = info!!.serverInfo.getProviderId(requestId)
        }
        if (providerId == null && "forecast" == requestId && info.isUsa) {
            providerId = WeatherManager.geti().getUsaForecastProviderId()
        }

        if (providerId == null) {
            providerId = WeatherManager.geti().resolveProviderId(requestId)
        }

        if ("forecast" == requestId && "nws" == providerId && !info.isUsa) {
            providerId = "yrno"
        }

        return providerId
    }

    /**
     * Returns location's default weather provider id without checking a weather station near home location
     */
    fun resolveDefaultProviderId(id: String?, requestId: String): String? {

        // Uses only the location's server default, falling back to
        // WeatherManager.resolveProviderId. It skips the station and client-override rules that
        // findProviderId applies.
        assertThread()

        val city = resolveCityId(id)
        val info = LocationInfoCollection.geti().get(city)
        var providerId = info!!.serverInfo.getProviderId(requestId)
        if (providerId == null) {
            providerId = WeatherManager.geti().resolveProviderId(requestId)
        }
        return providerId
    }

    /**
     * Same as the three-argument form with no forced provider.
     */
    fun createWeatherRequest(id: String?, requestId: String?): WeatherRequest {

        assertThread()
        return createWeatherRequest(id, requestId, null)
    }

    /**
     * Will return weather request for _locationId and _requestId
     * If buildCode is given, it is used as the provider id
     */
    fun createWeatherRequest(locationId: String?, requestId: String?, buildCode: String?): WeatherRequest {

        // Rejects a null or empty locationId and any requestId other than "current", "forecast" or
        // "nowcasting" with IllegalArgumentException. The request gets the resolved id. The
        // provider is buildCode when given, otherwise findProviderId with the raw id, so the
        // home-station rule still applies. That result can be null.
        assertThread()

        if (locationId == null) {
            throw IllegalArgumentException("locationId is null")
        }

        if (locationId == "") {
            throw IllegalArgumentException("locationId is an empty string")
        }

        if (requestId == null) {
            throw IllegalArgumentException("requestId is null")
        }

        if ("current" != requestId
                && "forecast" != requestId
                && "nowcasting" != requestId) {
            throw IllegalArgumentException("Unexpected requestId=" + requestId)
        }

        val id = resolveId(locationId)!!
        val result = WeatherRequest(id, requestId)
        result.providerId = buildCode ?: findProviderId(locationId, requestId)
        // Only "current" requests get a params map, filled with the station id and the "icao" code
        // when the location has them.
        if ("current" == requestId) {
            result.params = HashMap()
            val info = LocationInfoCollection.geti().get(id)
            if (info != null) {
                val stationInfo = info.stationInfo
                result.stationId = stationInfo?.id
                val icao = info.icao
                if (icao != null) {
                    result.params.put("icao", icao)
                }
            }
        }

        return result
    }

    /**
     * Asks the weather cache for the record with no callback.
     */
    fun updateWeatherFromCache(id: String?, requestId: String?) {

        assertThread()

        val request = createWeatherRequest(id, requestId)
        WeatherManager.geti().cache.asyncRequestRecord(request, null)
    }

    /**
     * With no visited geo-locations, the callback gets the cached record for the resolved home.
     * Otherwise the search starts at the last visited index and moves toward index 0. The callback
     * runs once, with a record or null.
     */
    fun findBestTransientWeatherRecord(suppressSearchInServer: Boolean, requestId: String, callback: WeatherCacheRecord.Callback) {
        assertThread()

        // visitedLocationIds must not be null here, or !! throws.
        val locationIds = myGeoLocationMonitor.visitedLocationIds!!
        val cnt = locationIds.size
        if (cnt == 0) {
            val request = createWeatherRequest(resolveHomeId(), requestId)
            if (BuildFlags.debug) {
                Log.debug("No geo-locations found, looking for resolved home weather, request...\n" + request)
            }
            WeatherManager.geti().cache.asyncRequestRecord(request, object : WeatherCacheRecord.Callback {
                override fun run(record: WeatherCacheRecord?) {
                    if (BuildFlags.debug) {
                        Log.debug("resolved home, record...\n" + record)
                    }
                    callback.run(record)
                }
            })
            return
        }
        if (BuildFlags.debug) {
            Log.debug("Start searching for best weather in visited geo-locations, requestId=" + requestId + "...")
        }
        deepFindBestTransientWeatherRecord(suppressSearchInServer, requestId, cnt - 1, object : WeatherCacheRecord.Callback {
            override fun run(record: WeatherCacheRecord?) {
                callback.run(record)
            }
        })
    }

    /**
     * Searches visited geo-locations from the given index downwards for the best weather record
     *
     * @param visitedGeoLocationIndex -1 means no geo-locations are left
     * @param callback - is always called
     */
    private fun deepFindBestTransientWeatherRecord(async: Boolean, requestId: String, visitedGeoLocationIndex: Int, callback: WeatherCacheRecord.Callback) {

        // For the visited location at this index, it fetches the cached record. If the location is
        // outside the radius around the current geo-location, the result is null and the search
        // stops. If its record is updated, that record is the result. Otherwise it recurses to the
        // next lower index and picks, in order: a lower updated record, its own unexpired record,
        // a lower unexpired record, its own record with a download time, or null.
        assertThread()

        val locationIds = myGeoLocationMonitor.visitedLocationIds

        // Index -1 means all entries have been searched.
        if (visitedGeoLocationIndex == -1) {
            callback.run(null)
            return
        }

        val geoLocationId = locationIds!![visitedGeoLocationIndex]
        val oldInfo = LocationInfoCollection.geti().get(geoLocationId)
        val request = createWeatherRequest(geoLocationId, requestId)
        WeatherManager.geti().cache.asyncRequestRecord(request, object : WeatherCacheRecord.Callback {
            override fun run(record: WeatherCacheRecord?) {
                val p = oldInfo.earthPosition
                val homeId = geoLocationInfo.locationId
                val homeInfo = LocationInfoCollection.geti().get(homeId)
                val p2 = homeInfo.earthPosition
                // Distance from this visited location to the location in geoLocationInfo, compared
                // against the radius in meters.
                val distance = GeneralUtil.haversineDistance(p.latitude, p.longitude, p2.latitude, p2.longitude)
                // With the default 15 * 1000 = 15000, a location 12000 away counts as inside and
                // one 20000 away as outside.
                val insideRadius = distance < myTransientWeatherRadiusMeters
                val updated = record != null && record.isUpdated
                if (BuildFlags.debug) {
                    Log.debug("old geo-location, name=" + oldInfo.name + ", id=" + oldInfo.id
                            + ", distance=" + (distance / 1000.0) + ", insideRadius=" + insideRadius
                            + ", expired=" + (if (record != null) record.isExpired else "null")
                            + ", updated=" + (if (record != null) updated else "null")
                            + ", home name=" + homeInfo.name)
                }
                // An outside location ends the search. Lower indices are not looked at.
                if (!insideRadius) {
                    callback.run(null)
                    return
                }

                if (updated) {
                    callback.run(record)
                    return
                }

                // Each level waits for the deeper callback before choosing, so choices settle from
                // the lowest index upward.
                deepFindBestTransientWeatherRecord(async, requestId, visitedGeoLocationIndex - 1, object : WeatherCacheRecord.Callback {
                    override fun run(bestRecordSoFar: WeatherCacheRecord?) {
                        //check if search of upper geo-locations found good weather
                        if (bestRecordSoFar != null && bestRecordSoFar.isUpdated) {
                            callback.run(bestRecordSoFar)
                            return
                        }

                        //current record ready for use (exists)
                        if (record != null && !record.isExpired) {
                            if (record.downloadTime != null) {
                                callback.run(record)
                                return
                            }
                            // An unexpired record without a download time is reported and not
                            // used, and the choice falls through to the next rule.
                            Crashlytics.logException(IllegalStateException("record.getDownloadTime() is null"))
                        }

                        //one of lower geo-locations is ready for use (exists)
                        if (bestRecordSoFar != null && !bestRecordSoFar.isExpired) {
                            if (bestRecordSoFar.downloadTime != null) {
                                callback.run(bestRecordSoFar)
                                return
                            }
                            Crashlytics.logException(IllegalStateException("record.getDownloadTime() is null"))
                        }

                        //current record is absolutely old
                        if (record?.downloadTime != null) {
                            callback.run(record)
                        } else {
                            callback.run(null)
                        }
                    }
                })
            }
        })
    }

    /**
     * Creates and starts the IpLocation detection task
     */
    fun startIpLocationDetectTask(): LocationInfoDownloadTask {

        // Throws if an IP location is already known. It starts a server request for "auto",
        // listens for its finish and keeps the task in myIpLocationDetectTask.
        assertThread()

        if (myIpLocationInfo != null) {
            throw IllegalStateException("myIpLocationInfo is already known")
        }

        val request = ServerLocationInfoRequest("auto")
        request.clientItem = "IpLocationDetectTask"
        val task = LocationInfoDownloadTask(request, this)
        task.name = "IpLocationDetectTask"
        task.onFinishSignal.add(onIpLocationDetectFinish)
        task.start()

        myIpLocationDetectTask = task
        return task
    }

    /**
     * IP location detected - wrap up with it
     */
    private val onIpLocationDetectFinish = object : EventListener<Event> {
        // A cancelled or failed task returns early and keeps both the listener and the stored
        // task. On success it detaches, clears the task and stores the detected id as the IP
        // location. It then sets the detected info's landscape, marks it auto-detected and applies
        // it. Finally it flags everything and posts the delta.
        override fun onEvent(e: Event?) {

            assertThread()

            val task = (e as TaskEvent).task as LocationInfoDownloadTask
            if (task.isCancelled) {
                return
            }

            if (task.error != null) {
                Log.warn("ipLocationDetect task error...\n" + task.error)
                return
            }

            task.onFinishSignal.remove(this)

            myIpLocationDetectTask = null

            val info = task.info
            // If IP info was set meanwhile, for example by readFavoriteLocationsJson, this throws
            // IllegalStateException.
            if (myIpLocationInfo != null) {
                val s = "IpLocation is not null, log...\n" + Log.stackTrace()
                throw IllegalStateException(s)
            }
            myIpLocationInfo = IpLocationInfo()
            myIpLocationInfo!!.locationId = info.serverInfo.id

            Log.debug("ip location detected...\n" + info)

            info.landscapeId = "com.yowindow.village"
            info.isAutoDetected = true
            info.apply()

            invalidate()
            this@LocationManager.apply()
        }
    }

    /**
     * True only while a stored task reports isRunning. A stored task that failed counts as not
     * pending.
     */
    val isIpLocationDetectTaskPending: Boolean
        get() {
            assertThread()

            return if (myIpLocationDetectTask == null) false else myIpLocationDetectTask!!.isRunning
        }

    /**
     * Finds location photo landscapes not being notified
     */
    fun findLandscapesToNotifyAbout(locationId: String?): Array<String> {

        // Collects the short ids of the location's server landscape items whose photo landscape is
        // known locally and not yet notified. Landscapes unknown to LandscapeInfoCollection are
        // skipped, and a null id or no items gives an empty array.
        assertThread()

        if (locationId == null) {
            return arrayOf()
        }

        val info = LocationInfoCollection.geti().get(locationId)
        val items = info.serverInfo.landscapeItems
        if (items == null || items.isEmpty()) {
            return arrayOf()
        }

        val result = ArrayList<String>()

        var i = 0
        val n = items.size
        while (i < n) {
            val item = items[i]
            val landscapeId = LandscapeServer.resolvePhotoLandscapeUrl(item.shortId)
            val landscapeInfo = LandscapeInfoCollection.geti().get(landscapeId)
            if (landscapeInfo != null) {
                if (!landscapeInfo.isNotified) {
                    result.add(item.shortId!!)
                }
            }
            i++
        }

        return result.toTypedArray<String>()
    }

    /**
     * Marks the same set of landscapes as notified, applying each changed one. The collection is
     * applied at the end even when nothing changed.
     */
    fun markAllLandscapesNotified(locationId: String?) {

        assertThread()

        if (locationId == null) {
            return
        }

        val info = LocationInfoCollection.geti().get(locationId)
        val items = info.serverInfo.landscapeItems
        if (items == null) {
            return
        }

        if (items.isEmpty()) {
            return
        }

        for (serverLandscapeInfo in items) {
            val landscapeId = LandscapeServer.resolvePhotoLandscapeUrl(serverLandscapeInfo.shortId)
            val landscapeInfo = LandscapeInfoCollection.geti().get(landscapeId)
            if (landscapeInfo != null) {
                if (!landscapeInfo.isNotified) {
                    landscapeInfo.isNotified = true
                    landscapeInfo.apply()
                }
            }
        }

        LandscapeInfoCollection.geti().apply()
    }

    fun getRecentLocations(): List<String> {

        assertThread()

        // A read-only view of the current list instance. readRecentLocationsJson and removeRecent
        // can replace that instance, after which older views keep showing the old list.
        return Collections.unmodifiableList(myRecentLocations)
    }

    fun getIpLocationDetectTask(): LocationInfoDownloadTask? {

        assertThread()

        return myIpLocationDetectTask
    }

    /**
     * Only affects later runs of the transient-weather search.
     */
    fun setTransientWeatherRadiusMeters(value: Long) {

        assertThread()

        if (myTransientWeatherRadiusMeters == value) {
            return
        }

        myTransientWeatherRadiusMeters = value
    }

    fun getLiveTimer(): Timer? {

        assertThread()

        return myLiveTimer
    }

    /**
     * Protects you from calling from wrong threads
     */
    fun setMainThreadProtectionEnabled(v: Boolean) {

        // Can be called without the protection running, since it does not call assertThread.
        myIsMainThreadProtectionEnabled = v
    }

    /**
     * When protection is on, it calls flush() on the main-thread controller. No thread identity is
     * compared here.
     */
    private fun assertThread() {
        if (!myIsMainThreadProtectionEnabled) {
            return
        }
        RsSystemContext.geti().mainThreadController.flush()
    }

    private class RecentLocation @JvmOverloads constructor(var isFavorite: Boolean = false)

    /**
     * from is the entry's old index and to its new index, as set by setFavoriteLocation.
     */
    class RecentMoved(@JvmField var from: Int, @JvmField var to: Int) : Event(Event.defaultType())

    companion object {

        private const val LOG_TAG = "LocationManager"

        /**
         * Enforced by purgeOldRecents and readRecentLocationsJson. The bulk putToRecents and
         * setFixedHomeId do not trim.
         */
        const val MAX_RECENT_LOCATIONS_COUNT = 70

        @JvmStatic
        fun formatEarthCoordinate(v: Double): String {
            // Five decimals with Locale.US, so the separator is always a dot: 12.3456789 gives
            // "12.34568".
            return String.format(Locale.US,
                    "%.5f", v)
        }

    }

}
