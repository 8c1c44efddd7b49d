package yo.lib.model.location.geo

import org.json.JSONObject
import rs.lib.core.event.Event
import rs.lib.core.event.Signal
import rs.lib.json.JsonUtil

/**
 * The location of the device's latest geo-location. apply() tells listeners of onChange about a
 * change since the previous apply().
 */
class GeoLocationInfo {
    @JvmField
    val onChange = Signal<Event>()
    private var myIsInvalid = false

    var locationId: String? = null
        set(value) {
            if (field == value) return
            field = value
            myIsInvalid = true
        }

    /**
     * The "locationId" of geoLocation, else that of lastGeoLocation, an older record of it.
     */
    fun readJson(geoLocation: JSONObject?, lastGeoLocation: JSONObject?) {
        locationId = JsonUtil.getString(geoLocation, "locationId") ?: JsonUtil.getString(lastGeoLocation, "locationId")
    }

    fun writeJson(json: JSONObject) {
        JsonUtil.setString(json, "locationId", locationId)
    }

    fun apply() {
        if (!myIsInvalid) return
        myIsInvalid = false
        onChange.dispatch(null)
    }
}
