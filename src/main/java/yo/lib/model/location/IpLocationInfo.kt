package yo.lib.model.location

import org.json.JSONObject
import rs.lib.json.JsonUtil

/**
 * The location that the server found for the device's IP address.
 */
class IpLocationInfo {
    var locationId: String? = null

    fun readJson(json: JSONObject) {
        locationId = JsonUtil.getString(json, "locationId")
    }

    fun writeJson(json: JSONObject) {
        JsonUtil.setString(json, "locationId", locationId)
    }
}
