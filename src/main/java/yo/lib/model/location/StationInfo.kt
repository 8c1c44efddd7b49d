package yo.lib.model.location

import org.json.JSONObject
import rs.lib.json.JsonUtil

/**
 * The weather station that serves a location's current weather, as the server names it in
 * "weather/station": its id ("metar:EGLL"; cleanId is the part after the provider, "EGLL"), its
 * name, and whether it is a personal weather station (pws).
 */
class StationInfo(val id: String?, private val name: String? = null, val isPws: Boolean = false) {

    val cleanId: String?
        get() = id?.substring(id.lastIndexOf(':') + 1)

    fun getName(): String? = name

    fun copy(): StationInfo = StationInfo(id, name, isPws)

    fun writeJson(json: JSONObject) {
        JsonUtil.setString(json, "id", id)
        JsonUtil.setString(json, "name", name)
        JsonUtil.setBoolean(json, "pws", isPws)
    }

    companion object {
        /**
         * Null for null json.
         */
        @JvmStatic
        fun fromJson(json: JSONObject?): StationInfo? {
            if (json == null) return null
            return StationInfo(JsonUtil.getString(json, "id"), JsonUtil.getString(json, "name"), JsonUtil.getBoolean(json, "pws", false))
        }
    }
}
