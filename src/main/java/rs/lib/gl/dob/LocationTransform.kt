package rs.lib.gl.dob

/**
 * Places a dob on screen from its world position, for a dob that does not move in a plain
 * projection (along a curve, for example). applyTo computes x, y and rotation for the dob; a NaN
 * rotation leaves the dob's rotation as it is.
 */
abstract class LocationTransform {
    var x = 0f
    var y = 0f
    var rotation = Float.NaN

    abstract fun applyTo(dob: Dob)
}
