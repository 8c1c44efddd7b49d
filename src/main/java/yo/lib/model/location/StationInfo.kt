package yo.lib.model.location

import org.json.JSONObject
import rs.lib.json.JsonUtil

/**
 * The weather station that serves a location's current weather, as the server names it in
 * "weather/station".
 */
class StationInfo(val id: String?) {

    fun copy(): StationInfo = StationInfo(id)

    fun writeJson(json: JSONObject) {
        JsonUtil.setString(json, "id", id)
    }

    companion object {
        /**
         * Null for null json.
         */
        @JvmStatic
        fun fromJson(json: JSONObject?): StationInfo? {
            if (json == null) return null
            return StationInfo(JsonUtil.getString(json, "id"))
        }
    }
}
