package rs.lib.display

/**
 * The 3x3 identity matrix, row-major, as DisplayObject keeps its transforms.
 */
object IdentityMatrix {
    fun create(): FloatArray = floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)
}
