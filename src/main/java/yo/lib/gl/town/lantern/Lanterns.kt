/*
 * Creates count Lantern children at a shared distance and keeps one wind force for all of them,
 * derived from the wind model's speed. While attached it listens to windModel.onChange. On each
 * change it recomputes the force and tells each Lantern child to reapply it. Detaching removes the
 * listener.
 */
package yo.lib.gl.town.lantern

import rs.lib.util.MathUtil
import rs.lib.core.event.Event
import rs.lib.core.event.EventListener
import rs.lib.display.DisplayObjectContainer
import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.stage.util.DynamicWindModel

class Lanterns(count: Int, distance: Float, private val windModel: DynamicWindModel) : LandscapePart() {
    var nightLightMask: DisplayObjectContainer? = null
        set
    var lanternWindForce: Float = 0f
        private set

    /**
     * Children that are not Lantern instances are skipped, but each child must still cast to
     * LandscapePart.
     */
    private val onWindSpeedChange: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            lanternWindForce = computeLanternWindForce()
            var n = myChildren.size
            for (i in 0 until n) {
                val e = myChildren[i] as LandscapePart
                if (e is Lantern) {
                    e.onWindSpeedChange()
                }
            }
        }
    }

    /**
     * The cast fails if the child at i is not a Lantern.
     */
    fun getLanternAtIndex(i: Int): Lantern {
        return myChildren[i] as Lantern
    }

    init {
        this.distance = distance
        var index = 0
        // index is incremented before the path is built, so names start at 1: a count of 3 gives
        // lantern1, lantern2 and lantern3.
        while (index < count) {
            index++
            var path = "lantern" + index
            add(Lantern(distance, path))
        }
    }

    override fun doAttach() {
        // Computed on attach so the force is current before the first wind change event.
        lanternWindForce = computeLanternWindForce()
        windModel.onChange.add(onWindSpeedChange)
    }

    override fun doDetach() {
        windModel.onChange.remove(onWindSpeedChange)
    }

    private fun computeLanternWindForce(): Float {
        var wind = windModel.speed
        // Clamp wind speed to [-8, 8]
        if (Math.abs(wind) > 8.0f) {
            // For example, a speed of -12 becomes -8, and that value then goes to
            // MathUtil.scaleDown with 3.
            wind = if (wind > 0) 8.0f else -8.0f
        }
        return MathUtil.scaleDown(wind, 3.0f)
    }

}
