package rs.lib.gl.box

import rs.lib.display.Bitmap
import rs.lib.display.DisplayObject
import rs.lib.display.DisplayObjectContainer
import rs.lib.display.Point2

/**
 * Helpers on display subtrees.
 */
object DisplayUtil {
    private val size = Point2()

    /**
     * The object at the path under the container, where a path is child names joined with "/":
     * "streetLife/house1" is the child "house1" of the child "streetLife". Null when a name is
     * missing on the way.
     */
    @JvmStatic
    fun findChild(container: DisplayObjectContainer, path: String): DisplayObject? {
        var result: DisplayObject = container
        for (name in path.split("/")) {
            if (result !is DisplayObjectContainer) return null
            result = result.getChildByName(name) ?: return null
        }
        return result
    }

    /**
     * The height of what the object shows (BoxBounds), or of its box when it is a layout box.
     */
    @JvmStatic
    fun getHeight(ob: DisplayObject): Float {
        if (ob is LayoutContainer) return ob.height
        BoxBounds.measurer.measure(ob, size)
        return size.y
    }

    /**
     * Gives a layout box or a bitmap this size; other objects, and null, are left as they are.
     */
    @JvmStatic
    fun setSize(ob: DisplayObject?, width: Float, height: Float) {
        if (ob is LayoutContainer) ob.setSize(width, height)
        if (ob is Bitmap) ob.setSize(width, height)
    }

    @JvmStatic
    fun applyColorTransform(ob: DisplayObject, colorTransform: FloatArray) {
        ob.colorTransform = colorTransform
    }
}
