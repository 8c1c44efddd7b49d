package yo.lib.model.location

/**
 * What changed in the LocationManager since its last apply().
 */
class LocationManagerDelta {
    @JvmField
    var all = false
    @JvmField
    var home = false
    @JvmField
    var lastGeoLocation = false
    @JvmField
    var selection = false
    @JvmField
    var recents = false
}
