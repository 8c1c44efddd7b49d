package yo.lib.model.location

/**
 * Asks the server for the info of one location; the id "auto" asks for the caller's IP location.
 * clientItem tells the server which part of the app asks.
 */
class ServerLocationInfoRequest(val locationId: String) {
    var clientItem: String? = null
}
