/*
 * Builds the request URL, downloads its JSON and, on completion, either fails with an error when
 * "location" is missing or wraps that node in a LocationInfo and puts it into the shared
 * collection before done().
 */
package yo.lib.model.location

import org.json.JSONObject
import rs.lib.WeatherError
import rs.lib.json.JsonDownloadTask
import rs.lib.json.JsonUtil
import yo.lib.model.server.YoServer

/**
 * Downloads the server's info of one location ("location" in the answer) and keeps it in the
 * LocationInfoCollection; info is that collection's entry.
 */
class LocationInfoDownloadTask(request: ServerLocationInfoRequest, private val locationManager: LocationManager) :
    JsonDownloadTask(createUrl(request)) {

    /**
     * Set only on success, just before done(), so reading it after an error finish throws.
     */
    lateinit var info: LocationInfo
        private set

    override fun doJsonComplete(json: Any?) {
        val node = JsonUtil.getJson(json as? JSONObject, "location")
        if (node == null) {
            errorFinish(WeatherError("error", "location missing"))
            return
        }
        // put may return the entry already kept under that id, updated in place, not the new
        // object.
        info = LocationInfoCollection.geti().put(LocationInfo(ServerLocationInfo(node)))
        done()
    }

    companion object {
        private fun createUrl(request: ServerLocationInfoRequest): String {
            var url = YoServer.geti().getLocationServerUrl() + "?location=" + request.locationId
            if (request.clientItem != null) {
                url += "&citem=" + request.clientItem
            }
            // Example: "auto" with no clientItem appends "?location=auto&output=json".
            return "$url&output=json"
        }
    }
}
