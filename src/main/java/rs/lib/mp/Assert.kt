package rs.lib.mp

/**
 * Throws IllegalStateException with the message when the condition is false, in every build.
 */
fun yoAssert(condition: Boolean, message: String) {
    if (!condition) throw IllegalStateException(message)
}
