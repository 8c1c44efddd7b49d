/*
 * Holds the state of one node in a 2D display tree and lazily derives its world transform, alpha,
 * visibility and clip rectangle from its parent. Setters for position, scale, pivot, rotation,
 * alpha, visibility and clip only mark the matching cached world value invalid, and the getters
 * such as worldTransform and worldAlpha recompute it on read by walking up through the parent's
 * getters. Stage attachment, parent add and remove, and dispose run overridable do* hooks and
 * dispatch signals that are allocated only when someone asks for them. Coordinate helpers map
 * points, rectangles and lengths between local and world space through the cached 3x3 world
 * matrix.
 */
package rs.lib.display

import rs.lib.core.Environment
import rs.lib.Log
import rs.lib.mp.color.ColorTransforms
import rs.lib.core.event.Event
import rs.lib.core.event.Signal
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

open class DisplayObject {
    @JvmField var buttonMode = false
    var hitRect: Rectangle? = null
    @JvmField var mask: DisplayObject? = null
    var myClipRect: Rectangle? = null

    @JvmField protected var myColor = 0
    @JvmField protected var myColorTransform: FloatArray? = null
    @JvmField protected var myColorTransformInvalid = false
    @JvmField protected var myRenderable = false
    @JvmField protected var myUpdateIsEnable = false

    @JvmField var name: String? = null

    @JvmField var parent: DisplayObjectContainer? = null
    var stage: Stage? = null

    @JvmField var distance = Float.NaN
    @JvmField var pseudoZ = Float.NaN

    open var alpha: Float
        get() = myAlpha
        set(v) {
            // Changes smaller than EPS are ignored so that rewriting the same value does not
            // invalidate the cached world alpha.
            if (abs(v - myAlpha) < EPS) return
            myAlpha = v
            invalidateWorldAlpha()
        }

    @JvmField protected var myAlpha = 1f

    open var color: Int
        get() = myColor
        set(v) {
            if (myColor == v) return
            myColor = v
            // Writes a flat color into the shared transform array: entries 0 to 2 are zeroed,
            // entry 3 is 1, and entries 4 to 6 get the red, green and blue bytes scaled to 0..1,
            // so 0xFF8000 gives 1, about 0.502 and 0.
            val ct = requestColorTransform()
            ct[0] = 0f; ct[1] = 0f; ct[2] = 0f; ct[3] = 1f
            ct[4] = ((v shr 16) and 0xff) / 255f
            ct[5] = ((v shr 8) and 0xff) / 255f
            ct[6] = (v and 0xff) / 255f
            ct[7] = 0f
            updateColorTransform()
        }

    var colorTransform: FloatArray?
        get() {
            return myColorTransform
        }
        set(value) {
            // Null drops the transform entirely; otherwise the values are copied through
            // ColorTransforms.copy into an array this object allocates on first use rather than
            // storing the caller's array.
            if (value == null) {
                myColorTransform = null
            } else {
                if (myColorTransform == null) myColorTransform = ColorTransforms.create()
                ColorTransforms.copy(value, myColorTransform!!)
            }
            updateColorTransform()
        }

    open var isDisposed = false
        protected set

    open var stageRoot: Stage? = null
        set(value) {
            // The flush runs before the equality check, so even a redundant assignment processes
            // pending thread work.
            threadController.flush()
            if (stageRoot === value) return
            // On attach the field and stage are set before the hook and signal run, and on detach
            // the signal and hook run before they are cleared, so listeners see a valid stage in
            // both cases.
            if (value != null) {
                field = value
                stage = value
                doStageAdded()
                val signal = onAddedToStage
                signal?.dispatch(null)
            } else {
                val signal = onRemovedFromStage
                signal?.dispatch(null)
                doStageRemoved()
                field = null
                stage = null
            }
        }

    private var myWorldVisible = true
    @JvmField protected var myWorldVisibleInvalid = true
    private val myWorldClipRect = Rectangle(0f, 0f, 0f, 0f)
    @JvmField protected var myWorldClipRectInvalid = true
    @JvmField protected val myWorldTransform = IdentityMatrix.create()
    @JvmField protected var myWorldTransformInvalid = true
    private var myWorldAlpha = 1f
    @JvmField protected var myWorldAlphaInvalid = true
    private var onAdded: Signal<*>? = null
    private var onRemoved: Signal<*>? = null
    private var onAddedToStage: Signal<Event>? = null
    private var onRemovedFromStage: Signal<*>? = null
    private var onWorldTransformChange: Signal<*>? = null
    /**
     * Obtained once per object from Environment and flushed before stage changes and transform
     * updates.
     */
    val threadController = Environment.threadController()

    protected open fun doAdded() {}

    protected open fun doDispose() {}

    @Throws(Throwable::class)
    protected open fun doRemoved() {}

    protected open fun doStageAdded() {}

    protected open fun doStageRemoved() {}

    protected open fun doUpdateTransform() {}

    open fun dispose() {
        // A second dispose only logs and returns, so doDispose runs at most once per object.
        if (isDisposed) {
            Log.error("DisplayObject() Attempt to dispose for the second time, name=" + name)
            return
        }
        isDisposed = true
        val p = parent
        // Detaches from the parent before doDispose, so the parent's removal path runs while this
        // object is still intact.
        if (p != null) p.removeChild(this)
        doDispose()
    }

    open fun dragged() {
    }

    open fun updateTransform() {
        threadController.flush()
        // doUpdateTransform is reached only when a subclass has set myUpdateIsEnable.
        if (myUpdateIsEnable) doUpdateTransform()
    }

    open fun updateColorTransform() {
    }

    /**
     * Only objects with a hitRect take part in hit testing unless a subclass overrides this.
     */
    open fun wantHitTest(): Boolean {
        if (hitRect != null) return true
        return false
    }

    open fun hitTest(x: Float, y: Float): Boolean {
        val r = hitRect
        // True only when hitRect is set and contains the point; x and y are compared as given,
        // with no conversion to local space here.
        return !(r == null || !r.contains(x, y))
    }

    fun setClipRect(value: Rectangle?) {
        myClipRect = value
        invalidateWorldClipRect()
    }

    protected fun invalidateWorldTransform() {
        invalidateWorldTransform(false)
    }

    /**
     * The force flag is not read here; the clip rect is marked stale as well, because the world
     * clip rect is computed through the world transform.
     */
    open fun invalidateWorldTransform(force: Boolean) {
        myWorldTransformInvalid = true
        myWorldClipRectInvalid = true
    }

    open fun invalidateWorldAlpha() {
        myWorldAlphaInvalid = true
    }

    open fun invalidateWorldClipRect() {
        myWorldClipRectInvalid = true
    }

    open fun invalidateWorldVisible() {
        myWorldVisibleInvalid = true
    }

    val isWorldVisible: Boolean
        get() {
            if (myWorldVisibleInvalid) updateWorldVisible()
            return myWorldVisible
        }

    val worldTransform: FloatArray
        get() {
            // Recomputed only when flagged invalid; the returned array is the live cached matrix,
            // not a copy.
            if (myWorldTransformInvalid) updateWorldTransform()
            return myWorldTransform
        }

    val worldAlpha: Float
        get() {
            if (myWorldAlphaInvalid) updateWorldAlpha()
            return myWorldAlpha
        }

    val worldClipRect: Rectangle
        get() {
            if (myWorldClipRectInvalid) updateWorldClipRect()
            return myWorldClipRect
        }

    protected fun updateWorldAlpha() {
        if (!myWorldAlphaInvalid) return
        val p = parent
        if (p != null) {
            // Multiplies down the chain through the parent's getter, so alpha 0.5 under a parent
            // whose world alpha is 0.4 yields 0.2.
            myWorldAlpha = myAlpha * p.worldAlpha
        } else {
            myWorldAlpha = myAlpha
        }
        myWorldAlphaInvalid = false
    }

    /**
     * The matrix is stored row-major as [a, c, tx, b, d, ty, 0, 0, 1]; only entries 0 to 5 are
     * written when a parent exists.
     */
    protected open fun updateWorldTransform() {
        val p = parent
        if (p == null) {
            // Without a parent the world transform is the identity matrix
            val wt = myWorldTransform
            wt[0] = 1f; wt[1] = 0f; wt[2] = 0f
            wt[3] = 0f; wt[4] = 1f; wt[5] = 0f
            wt[6] = 0f; wt[7] = 0f; wt[8] = 1f
            return
        }

        val pwt = p.worldTransform
        val a = pwt[0]; val c = pwt[1]; val tx = pwt[2]
        val b = pwt[3]; val d = pwt[4]; val ty = pwt[5]

        val lt = customTransform
        val localA: Float
        val localC: Float
        val localTx: Float
        val localB: Float
        val localD: Float
        val localTy: Float

        // A custom transform replaces position, scale, pivot and rotation completely.
        if (lt != null) {
            localA = lt[0]; localC = lt[1]; localTx = lt[2]
            localB = lt[3]; localD = lt[4]; localTy = lt[5]
        } else {
            var rotCos = 1f
            var rotSin = 0f
            // Trigonometry is skipped for the common unrotated case.
            if (rotation != 0f) {
                rotSin = sin(rotation.toDouble()).toFloat()
                rotCos = cos(rotation.toDouble()).toFloat()
            }
            localA = scaleX * rotCos
            localC = -rotSin * scaleY
            // The pivot is subtracted after scaling and rotation so that the pivot point lands on
            // (x, y): with x 10, pivotX 5 and scaleX 2 unrotated, localTx is 10 - 5 * 2 = 0, and
            // local 5 maps to 10.
            localTx = x - pivotX * localA - pivotY * localC
            localB = scaleX * rotSin
            localD = rotCos * scaleY
            localTy = y - pivotY * localD - pivotX * localB
        }

        // World transform = parent world transform * local transform
        val wt = myWorldTransform
        wt[0] = a * localA + c * localB; wt[1] = a * localC + c * localD; wt[2] = a * localTx + c * localTy + tx
        wt[3] = localA * b + localB * d; wt[4] = localC * b + localD * d; wt[5] = b * localTx + d * localTy + ty
        myWorldTransformInvalid = false
        // Listeners are notified on every recomputation, only after the flag has been cleared.
        onWorldTransformChange?.dispatch(null)
    }

    protected fun updateWorldClipRect() {
        // Without a parent the rectangle keeps whatever it held last (zero at construction) and
        // only the flag is cleared.
        if (!myWorldClipRectInvalid) return
        val p = parent
        if (p != null) {
            val pr = p.worldClipRect
            // A parent clip of zero area is treated as no clipping, so the object's own clip rect,
            // or an empty rect, is used alone.
            if (pr.area > 0) {
                val clipRect = myClipRect
                if (clipRect == null) {
                    myWorldClipRect.x = pr.x
                    myWorldClipRect.y = pr.y
                    myWorldClipRect.width = pr.width
                    myWorldClipRect.height = pr.height
                } else {
                    // Intersection of the parent clip rect and the own clip rect
                    rectLocalToGlobal(clipRect, myWorldClipRect)
                    // Example: parent 0,0,100,100 and own world rect 50,50,100,100 give x0 = y0 =
                    // 50 and x1 = y1 = 100, so 50,50,50,50; rects that do not overlap yield a
                    // negative width or height.
                    val x0 = max(pr.x, myWorldClipRect.x)
                    val y0 = max(pr.y, myWorldClipRect.y)
                    val x1 = min(pr.x + pr.width, myWorldClipRect.x + myWorldClipRect.width)
                    val y1 = min(pr.y + pr.height, myWorldClipRect.y + myWorldClipRect.height)
                    myWorldClipRect.x = x0
                    myWorldClipRect.y = y0
                    myWorldClipRect.width = x1 - x0
                    myWorldClipRect.height = y1 - y0
                }
            } else {
                val clipRect = myClipRect
                if (clipRect != null) {
                    rectLocalToGlobal(clipRect, myWorldClipRect)
                } else {
                    myWorldClipRect.x = 0f
                    myWorldClipRect.y = 0f
                    myWorldClipRect.width = 0f
                    myWorldClipRect.height = 0f
                }
            }
        }
        myWorldClipRectInvalid = false
    }

    protected fun updateWorldVisible() {
        if (!myWorldVisibleInvalid) return
        if (parent != null) {
            val p = parent
            // The parent's isWorldVisible resolves its own chain first, so one hidden ancestor
            // hides the whole subtree.
            myWorldVisible = isVisible && p != null && p.isWorldVisible
        } else {
            myWorldVisible = isVisible
        }
        myWorldVisibleInvalid = false
    }

    open var x: Float = 0f
        set(v) {
            if (abs(v - x) < EPS) return
            field = v
            invalidateWorldTransform()
        }

    open var y: Float = 0f
        set(v) {
            if (abs(v - y) < EPS) return
            field = v
            invalidateWorldTransform()
        }

    open var scaleX: Float = 1f
        set(v) {
            if (abs(v - scaleX) < EPS) return
            field = v
            invalidateWorldTransform()
        }

    open var scaleY: Float = 1f
        set(v) {
            if (abs(v - scaleY) < EPS) return
            field = v
            invalidateWorldTransform()
        }

    var pivotX: Float = 0f
        set(v) {
            if (abs(v - field) < EPS) return
            field = v
            invalidateWorldTransform()
        }

    var pivotY: Float = 0f
        set(v) {
            if (abs(v - field) < EPS) return
            field = v
            invalidateWorldTransform()
        }

    var rotation: Float = 0f
        set(v) {
            if (abs(v - field) < EPS) return
            field = v
            invalidateWorldTransform()
        }

    open var isVisible: Boolean = true
        set(v) {
            // Exact comparison, unlike the EPS check used by the float setters.
            if (isVisible == v) return
            field = v
            invalidateWorldVisible()
        }

    /**
     * The custom transform array is held by reference, so code that edits it in place must call
     * this to mark the world transform stale.
     */
    fun customTransformUpdated() {
        invalidateWorldTransform()
    }

    var customTransform: FloatArray? = null
        set(v) {
            field = v
            customTransformUpdated()
        }

    open var compositeColorTransform: FloatArray? = null
        protected set

    fun setColorLight(color: Int) {
        // Allocates the color transform if needed and lets ColorTransforms.light fill it before
        // pushing it through updateColorTransform.
        ColorTransforms.light(requestColorTransform(), color)
        updateColorTransform()
    }

    open fun invalidateColorTransform() {
        myColorTransformInvalid = true
    }

    fun applyColorTransform() {
        updateColorTransform()
    }

    fun requestColorTransform(): FloatArray {
        if (myColorTransform == null) myColorTransform = ColorTransforms.create()
        return myColorTransform!!
    }

    fun getOnAdded(): Signal<*> {
        // Signals are created lazily on first request, so afterAdded and the other dispatch sites
        // do nothing when nobody has subscribed.
        if (onAdded == null) onAdded = Signal<Any?>()
        return onAdded!!
    }

    fun afterAdded() {
        // The hook runs before listeners, so subclasses finish their setup before the signal
        // fires.
        doAdded()
        onAdded?.dispatch(null)
    }

    fun getOnRemoved(): Signal<*> {
        if (onRemoved == null) onRemoved = Signal<Any?>()
        return onRemoved!!
    }

    fun getOnWorldTransformChange(): Signal<*> {
        if (onWorldTransformChange == null) onWorldTransformChange = Signal<Any?>()
        return onWorldTransformChange!!
    }

    @Throws(Throwable::class)
    fun afterRemoved() {
        doRemoved()
        onRemoved?.dispatch(null)
    }

    fun getOnAddedToStage(): Signal<Event> {
        if (onAddedToStage == null) onAddedToStage = Signal()
        return onAddedToStage!!
    }

    fun getOnRemovedFromStage(): Signal<*> {
        if (onRemovedFromStage == null) onRemovedFromStage = Signal<Any?>()
        return onRemovedFromStage!!
    }

    fun localToGlobal(source: Point2, target: Point2? = null): Point2 {
        val t = target ?: Point2(0f, 0f)
        val a = worldTransform[0]; val b = worldTransform[3]
        val c = worldTransform[1]; val d = worldTransform[4]
        val tx = worldTransform[2]; val ty = worldTransform[5]
        val x = source.x; val y = source.y
        // Applies gx = a*x + c*y + tx and gy = b*x + d*y + ty; x and y are read into locals first,
        // so source and target may be the same point.
        t.x = a * x + c * y + tx
        t.y = d * y + b * x + ty
        return t
    }

    fun localToGlobal(source: Point2): Point2 = localToGlobal(source, null)

    fun globalToLocal(source: Point2, target: Point2? = null): Point2 {
        val t = target ?: Point2(0f, 0f)
        val a = worldTransform[0]; val b = worldTransform[3]
        val c = worldTransform[1]; val d = worldTransform[4]
        val tx = worldTransform[2]; val ty = worldTransform[5]
        val gx = source.x; val gy = source.y
        // Solve the world transform equations for the local point
        val ratio = b / a
        val iTy = (gy - ratio * gx + ratio * tx - ty) / (d - b * c / a)
        val iTx = (gx - c * iTy - tx) / a
        t.y = iTy
        t.x = iTx
        return t
    }

    fun globalToLocal(source: Point2): Point2 = globalToLocal(source, null)

    fun rectLocalToGlobal(src: Rectangle, target: Rectangle? = null): Rectangle {
        // Uses the shared companion scratch points, so results must be read before another call
        // reuses them.
        ourTempPoint1.x = src.x
        ourTempPoint1.y = src.y
        ourTempPoint2.x = src.x + src.width
        ourTempPoint2.y = src.y + src.height
        // Only the top-left and bottom-right corners are mapped, and the result spans between
        // their images, so under rotation it is not a bounding box of the rectangle.
        val p1 = localToGlobal(ourTempPoint1, ourTempPoint1)
        val p2 = localToGlobal(ourTempPoint2, ourTempPoint2)
        if (target == null) {
            return Rectangle(p1.x, p1.y, p2.x - p1.x, p2.y - p1.y)
        }
        target.x = p1.x
        target.y = p1.y
        target.width = p2.x - p1.x
        target.height = p2.y - p1.y
        return target
    }

    fun rectGlobalToLocal(src: Rectangle, target: Rectangle? = null): Rectangle {
        // Fresh points are allocated here, and each is converted in place.
        val p1 = Point2(src.x, src.y)
        val p2 = Point2(src.x + src.width, src.y + src.height)
        val lp1 = globalToLocal(p1, p1)
        val lp2 = globalToLocal(p2, p2)
        if (target == null) {
            return Rectangle(lp1.x, lp1.y, lp2.x - lp1.x, lp2.y - lp1.y)
        }
        target.x = lp1.x
        target.y = lp1.y
        target.width = lp2.x - lp1.x
        target.height = lp2.y - lp1.y
        return target
    }

    fun distanceLocalToGlobal(length: Float): Float {
        ourTempPoint1.x = 0f
        ourTempPoint1.y = 0f
        ourTempPoint2.x = length
        ourTempPoint2.y = 0f
        // Maps (0, 0) and (length, 0) and returns the x difference, so under a uniform scale of 2
        // a length of 5 becomes 10; the call without a target allocates a new point, so p1 is not
        // overwritten by the second call.
        val p1 = localToGlobal(ourTempPoint1)
        return localToGlobal(ourTempPoint2).x - p1.x
    }

    companion object {
        /**
         * Tolerance below which the float setters treat a new value as unchanged.
         */
        const val EPS = 1e-8f
        /**
         * Shared by every instance, so the helpers that use them are not reentrant across threads.
         */
        private val ourTempPoint1 = Point2()
        private val ourTempPoint2 = Point2()
    }
}
