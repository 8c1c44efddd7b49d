package rs.lib.display

/**
 * A point or a size, in whatever space its user says.
 */
class Point2(var x: Float = 0f, var y: Float = 0f) {
    fun assign(p: Point2) {
        x = p.x
        y = p.y
    }
}
