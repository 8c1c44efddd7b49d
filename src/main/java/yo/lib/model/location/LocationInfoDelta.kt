package yo.lib.model.location

/**
 * What changed in a LocationInfo since its last apply().
 */
class LocationInfoDelta {
    @JvmField
    var all = false
    @JvmField
    var landscape = false
    @JvmField
    var stationInfo = false
    @JvmField
    var server = false
}
