package rs.lib.gl.box

import rs.lib.display.Bitmap
import rs.lib.display.DisplayObject
import rs.lib.display.DisplayObjectContainer
import rs.lib.display.Point2
import rs.lib.display.Rectangle
import rs.lib.pixi.Sprite
import rs.lib.ui.text.TextField

/**
 * Measures the size of what a display subtree shows, in the local space of its root: the box
 * around the visible bitmaps, sprites and texts under it, through every transform between them and the root.
 */
class BoxBounds {
    private val corner = Point2()
    private var minX = 0f
    private var minY = 0f
    private var maxX = 0f
    private var maxY = 0f
    private var empty = true

    /**
     * Fills size with the width (x) and height (y); 0 when nothing is shown.
     */
    fun measure(ob: DisplayObject, size: Point2) {
        empty = true
        add(ob, ob)
        size.x = if (empty) 0f else maxX - minX
        size.y = if (empty) 0f else maxY - minY
    }

    private fun add(root: DisplayObject, ob: DisplayObject) {
        if (ob is Bitmap) addBox(root, ob, ob.width, ob.height)
        if (ob is Sprite) addBox(root, ob, ob.width, ob.height)
        if (ob is TextField) addBox(root, ob, ob.textWidth, ob.textHeight)
        if (ob is DisplayObjectContainer) {
            for (child in ob.children) if (child.isVisible) add(root, child)
        }
    }

    private fun addBox(root: DisplayObject, ob: DisplayObject, width: Float, height: Float) {
        addCorner(root, ob, 0f, 0f)
        addCorner(root, ob, width, 0f)
        addCorner(root, ob, 0f, height)
        addCorner(root, ob, width, height)
    }

    private fun addCorner(root: DisplayObject, ob: DisplayObject, x: Float, y: Float) {
        corner.x = x
        corner.y = y
        root.globalToLocal(ob.localToGlobal(corner, corner), corner)
        if (empty) {
            minX = corner.x; maxX = corner.x; minY = corner.y; maxY = corner.y
            empty = false
            return
        }
        minX = minOf(minX, corner.x); maxX = maxOf(maxX, corner.x)
        minY = minOf(minY, corner.y); maxY = maxOf(maxY, corner.y)
    }

    companion object {
        @JvmField
        val measurer = BoxBounds()

        private val size = Point2()

        @JvmStatic
        fun getWidth(ob: DisplayObject): Float {
            measurer.measure(ob, size)
            return size.x
        }

        /**
         * A hit area over what the object shows, where it shows it.
         */
        @JvmStatic
        fun createRect(ob: DisplayObject): Rectangle {
            measurer.measure(ob, size)
            return Rectangle(measurer.minX, measurer.minY, size.x, size.y)
        }
    }
}
