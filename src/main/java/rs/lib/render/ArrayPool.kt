package rs.lib.render

import rs.lib.mp.color.ColorTransforms

/**
 * Two scratch colour transforms per thread, for code that fills one or two and hands them on at
 * once: what take() or takeSecond() gives is overwritten by the next caller.
 */
object ArrayPool {
    private val pools = ThreadLocal.withInitial { Pool() }

    fun get(): Pool = pools.get()!!

    class Pool {
        private val first = ColorTransforms.create()
        private val second = ColorTransforms.create()

        fun take(): FloatArray = first

        fun takeSecond(): FloatArray = second
    }
}
