package rs.lib.display

/**
 * An axis-aligned rectangle; width and height may be negative, which gives it no area.
 */
class Rectangle(var x: Float = 0f, var y: Float = 0f, var width: Float = 0f, var height: Float = 0f) {
    val area: Float
        get() = if (width <= 0 || height <= 0) 0f else width * height

    /**
     * The left and top edges are inside, the right and bottom ones are not.
     */
    fun contains(px: Float, py: Float): Boolean {
        return px >= x && px < x + width && py >= y && py < y + height
    }

    fun set(x: Float, y: Float, width: Float, height: Float) {
        this.x = x
        this.y = y
        this.width = width
        this.height = height
    }
}
