package rs.lib

import rs.lib.core.event.Event
import rs.lib.core.event.Signal

/**
 * Perspective from world space to the screen: a point at depth z is drawn at focalLength / z of
 * its size, pulled towards the vanishing point (originX, originY); at z = focalLength it is drawn
 * as it is. An ortho projector draws every depth at scale 1. Changing the projection dispatches
 * onChange.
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

    var originY = 0f
        set(value) {
            field = value
            onChange.dispatch(null)
        }

    var isOrtho = false
        set(value) {
            field = value
            onChange.dispatch(null)
        }

    fun scaleAt(z: Float): Float = if (isOrtho) 1f else focalLength / z

    fun projectX(x: Float, z: Float): Float = originX + (x - originX) * scaleAt(z)

    fun projectY(y: Float, z: Float): Float = originY + (y - originY) * scaleAt(z)

    fun unprojectX(screenX: Float, z: Float): Float = originX + (screenX - originX) / scaleAt(z)

    fun unprojectY(screenY: Float, z: Float): Float = originY + (screenY - originY) / scaleAt(z)
}
