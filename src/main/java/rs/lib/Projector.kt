package rs.lib

import rs.lib.core.event.Event
import rs.lib.core.event.Signal

/**
 * Perspective from world space to the screen: a point at depth z is drawn at focalLength / z of
 * its size, pulled towards the vanishing point (originX, lookAtY); at z = focalLength it is drawn
 * as it is. An ortho projector draws every depth at scale 1. Changing the projection dispatches
 * onChange.
 *
 * A street camera (setCamera) is level and looks at the horizon lookAtY: world y is then the
 * height over the ground (0 on the ground, negative above it), and the ground recedes towards the
 * horizon.
 */
class Projector {
    val onChange = Signal<Event>()

    var focalLength = 1f
        set(value) {
            field = value
            onChange.dispatch(null)
        }

    var originX = 0f
        set(value) {
            field = value
            onChange.dispatch(null)
        }

    var lookAtY = 0f
        set(value) {
            field = value
            onChange.dispatch(null)
        }

    var isOrtho = false
        set(value) {
            field = value
            onChange.dispatch(null)
        }

    private var groundY1 = Float.NaN
    private var groundZ1 = Float.NaN
    private var groundY2 = Float.NaN
    private var groundZ2 = Float.NaN

    /**
     * The ground is seen at screen y1 at depth z1 and at y2 at depth z2; things at z1 are drawn at
     * their size.
     */
    fun setCamera(y1: Float, z1: Float, y2: Float, z2: Float) {
        groundY1 = y1
        groundZ1 = z1
        groundY2 = y2
        groundZ2 = z2
        focalLength = z1
    }

    /**
     * The ground's distance under the horizon times its depth, the mean of the two places the
     * camera was given; 0 without a camera.
     */
    private val groundDepth: Float
        get() = if (groundY1.isNaN()) 0f else ((groundY1 - lookAtY) * groundZ1 + (groundY2 - lookAtY) * groundZ2) / 2

    fun scaleAt(z: Float): Float = if (isOrtho) 1f else focalLength / z

    fun projectX(x: Float, z: Float): Float = originX + (x - originX) * scaleAt(z)

    fun projectY(y: Float, z: Float): Float =
        if (groundY1.isNaN()) lookAtY + (y - lookAtY) * scaleAt(z) else lookAtY + groundDepth / z + y * scaleAt(z)

    fun unprojectX(screenX: Float, z: Float): Float = originX + (screenX - originX) / scaleAt(z)

    fun unprojectY(screenY: Float, z: Float): Float =
        if (groundY1.isNaN()) lookAtY + (screenY - lookAtY) / scaleAt(z) else (screenY - lookAtY - groundDepth / z) / scaleAt(z)

    /**
     * The depth of the ground seen at this screen y.
     */
    fun project(screenY: Float): Float = groundDepth / (screenY - lookAtY)
}
