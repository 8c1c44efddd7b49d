/*
 * Manages one waiting zone on a street, bounded by x1..x2 and z1..z2. Men added to it and
 * locations reserved in it are each kept in a list sorted by ascending x. findVacantX merges the
 * two lists to place a new entrance or spawn location in the widest free stretch. Each added man
 * gets a dispose listener that removes him, and both remove and dispose detach that listener.
 */
package yo.lib.gl.town.waitarea

import rs.lib.core.event.EventListener
import rs.lib.gl.dob.DobEvent
import rs.lib.graphics.Pin
import rs.lib.util.RandomUtil
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetLife
import kotlin.math.max

class WaitArea(val streetLife: StreetLife, val street: Street, val x1: Float = 0f, val z1: Float = 0f, val x2 : Float = 0f, val z2: Float = 0f) {
    @JvmField
    var maxSaturation = 2.5f

    /**
     * Kept sorted by ascending x by addXSorted, which the merge in findVacantX relies on.
     */
    private val men = ArrayList<Man>()
    /**
     * Kept sorted by ascending x by reserveLocation, for the same merge.
     */
    private val reservedLocations = ArrayList<WaitAreaLocation>()
    private val pinStart: Pin = createPin(0x328fe1);
    private val pinEnd: Pin = createPin(0x328fe1);

    private val onManDisposed = object : EventListener<DobEvent> {
        override fun onEvent(e: DobEvent?) {
            checkNotNull(e)
            remove(e.target as Man)
        }
    }

    fun dispose() {
        streetLife.contentContainer

        for (man in men) {
            detachMan(man)
        }
        men.clear()
        reservedLocations.clear()
    }

    /**
     * Only x is chosen here; z keeps whatever WaitAreaLocation starts with.
     */
    fun randomizeEntranceLocation(): WaitAreaLocation {
        val res = WaitAreaLocation(this)
        res.x = findVacantX()
        return res
    }

    fun randomizeSpawnLocation(): WaitAreaLocation {
        val res = WaitAreaLocation(this)
        res.x = findVacantX()
        res.z = RandomUtil.randomBetween(z1, z2)
        return res
    }

    // Walks men and reserved locations in x order, picks a random x inside the widest free gap
    private fun findVacantX(): Float {
        // Caps the loop: the check throws once 1000 iterations are reached, so at most 999 men and
        // reservations combined can be walked.
        var count = 1000
        var cursor = x1
        val menifier = men.iterator()
        val rlifier = reservedLocations.iterator()
        var nextMan: Man? = null
        var nextReservedLocation: WaitAreaLocation? = null
        var maxGap = 0f
        var maxGapStart = cursor
        // Each pass consumes the smaller x of the two list heads; on equal x the reserved location
        // is taken first.
        while (nextMan != null || nextReservedLocation != null || menifier.hasNext() || rlifier.hasNext()) {
            check(--count != 0)
            if (nextMan == null && menifier.hasNext()) nextMan = menifier.next()
            if (nextReservedLocation == null && rlifier.hasNext()) nextReservedLocation = rlifier.next()
            val next: Float
            if (nextMan != null) {
                if (nextReservedLocation != null) {
                    if (nextMan.x < nextReservedLocation.x) {
                        next = nextMan.x
                        nextMan = null
                    } else {
                        next = nextReservedLocation.x
                        nextReservedLocation = null
                    }
                } else {
                    next = nextMan.x
                    nextMan = null
                }
            } else {
                next = checkNotNull(nextReservedLocation).x
                nextReservedLocation = null

            }
            val gap = next - cursor
            if (gap > maxGap) {
                maxGap = gap
                maxGapStart = cursor
            }
            cursor = next
        }
        // Closes with the gap up to x2. For x1=0, x2=100, a man at 30 and a reservation at 50, the
        // gaps are 30, 20 and 50, so maxGapStart=50 and maxGap=50.
        val next = x2
        val gap = next - cursor
        if (gap > maxGap) {
            maxGap = gap
            maxGapStart = cursor
        }
        // The margin keeps the pick away from both ends of the gap. With margin 5 the example
        // gives a value in 55..95; a gap narrower than twice the margin yields exactly
        // maxGapStart+margin.
        val margin = streetLife.projector.scaleAt( z1 ) * 13.65f
        return (maxGapStart + margin + Math.random() * max(0f, (maxGap - margin * 2 ))).toFloat()
    }

    private fun createPin(color: Int): Pin {
        var vectorScale = streetLife.vectorScale
        var result = Pin()
        result.color = color
        // The pin is 4 by 8 units times vectorScale, pivoted at its bottom center.
        result.setSize(4 * vectorScale, 8 * vectorScale)

        result.pivotX = result.width / 2
        result.pivotY = result.height
        return result
    }


    fun add(newMan: Man) {
        addXSorted(newMan)
        newMan.onDisposed.add(onManDisposed)
    }

    /**
     * Inserts after the last man with a smaller x, so a man with an equal x goes ahead of existing
     * ones; the scan is linear.
     */
    private fun addXSorted(man: Man) {
        var index = 0
        var i = 0
        for (m in men) {
            if (m.x < man.x) {
                index = i + 1;
            }
            i++;
        }
        men.add(index, man)
    }

    /**
     * Also reached from onManDisposed when a man is disposed.
     */
    fun remove(man: Man) {
        detachMan(man)
        men.remove(man)
    }

    private fun detachMan(man: Man) {
        man.onDisposed.remove(onManDisposed)
    }

    fun reserveLocation(newLocation: WaitAreaLocation) {
        var index = 0
        var i = 0
        for (r in reservedLocations) {
            if (r.x < newLocation.x) {
                index = i + 1;
            }
            i++;
        }

        reservedLocations.add(index, newLocation)
    }

    fun releaseLocation(location: WaitAreaLocation) {
        reservedLocations.remove(location)
    }
}
