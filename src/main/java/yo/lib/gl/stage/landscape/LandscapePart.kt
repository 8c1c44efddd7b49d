/*
 * Models one node in a tree of landscape parts, each optionally bound to a display object found by
 * path in its parent's content container, or created when none is found. A part goes through init
 * (resolve the landscape and stage model, run doInit, init the children, build a preload task),
 * then start, attach (bind the display object, attach the children, doAfterAttach), detach and
 * dispose. The public lifecycle methods keep their flags and the child tree consistent and call
 * the protected do* hooks that subclasses override. Parallax shifts the bound object from its
 * recorded initial location, using a distance inherited from the nearest ancestor that sets one
 * and cached per part.
 */
package yo.lib.gl.stage.landscape

import rs.lib.core.event.Signal
import rs.lib.gl.box.DisplayUtil
import rs.lib.Log
import rs.lib.core.ErrorReporter
import rs.lib.core.event.Event
import rs.lib.core.event.EventListener
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.display.DisplayObject
import rs.lib.display.DisplayObjectContainer
import rs.lib.display.Point2
import rs.lib.display.Stage
import rs.lib.node.OpaqueContainer
import rs.lib.sound.SoundManager
import yo.lib.gl.stage.YoStage
import yo.lib.gl.stage.model.YoStageModel
import yo.lib.gl.stage.model.YoStageModelDelta

/**
 * When a landscape is passed, the init block at the end of the class calls init(landscape) right
 * away; otherwise the landscape is taken from the parent on the first init().
 */
open class LandscapePart @JvmOverloads constructor(landscape: Landscape?, @JvmField protected var path:String?, private val anchor: String? = null) {

    /**
     * Builds a part with no landscape, so it must gain a parent before init() is called.
     */
    @JvmOverloads constructor(path: String? = null, anchor: String? = null) : this(null, path, anchor)

    @JvmField
    var parent: LandscapePart? = null

    /**
     * Set either by the constructor or by init() from the parent; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var myLandscape: Landscape

    var landscape: Landscape
        get() = myLandscape
        protected set(landscape) {
            myLandscape = landscape
        }

    //stage model
    lateinit var stageModel: YoStageModel

    @JvmField
    var onDetach = Signal<Any?>()

    //landscape view
    open val view: LandscapeView by lazy { checkNotNull(parent).view }

    /**
     * Replaced by a fresh list in removeAll(), so code must not hold on to this reference.
     */
    @JvmField
    var myChildren = ArrayList<LandscapePart>()

    //stage display object related
    @JvmField
    var dob: DisplayObject? = null
    /**
     * When true and the display object found by path is not a container, doAttachDob wraps it in a
     * new container.
     */
    @JvmField
    var wantContainer: Boolean = false
    @JvmField
    var isAttached: Boolean = false
    @JvmField
    var isStarted: Boolean = false
    @JvmField
    var isDisposed: Boolean = false

    /**
     * Used only for display objects created by doCreateDob, and scaled by vectorScale; NaN leaves
     * the coordinate unchanged.
     */
    @JvmField var vectorX = Float.NaN; @JvmField var vectorY = Float.NaN
    /**
     * Distance in meters; multiplied by the view's pixelsPerMeter to set the display object's
     * pseudoZ.
     */
    @JvmField
    protected var myDistance:Float = Float.NaN
    /**
     * Stored in pixels and turned into a distance in meters once the view is reachable, in
     * attach() or setPseudoZ().
     */
    private var myPseudoZ:Float = Float.NaN

    private var myIsVisible = true

    /**
     * Set during init() and cleared by a listener when the task finishes, so a finished task is
     * never offered again.
     */
    protected var myPreloadTask: Task? = null

    /**
     * True when nothing matched the path, or when the match is a non-opaque container with no
     * children.
     */
    var isEmpty: Boolean = false
        private set

    @JvmField
    protected var myContentContainer: DisplayObjectContainer? = null

    /**
     * When false, contentContainer must be set through setContentContainer, and attach() neither
     * calls doContentAttach nor attaches the children.
     */
    @JvmField
    protected var myIsAutoContentContainer = true


    private var myIsInitialized = false

    /**
     * Initializes the part and its children
     */
    fun init() {
        // A second init() would run doInit again and create a second preload task.
        if (myIsInitialized) throw IllegalStateException("init() called for the second time")
        init(null)
    }

    /**
     * Init
     * @param landscape landscape to override
     */
    private fun init(landscape: Landscape?) {
        // An explicit landscape wins, then one already set, then the parent's; a part with neither
        // a landscape nor a parent fails the checkNotNull.
        if (landscape != null) {
            myLandscape = landscape
        } else if (!this::myLandscape.isInitialized) {
            myLandscape = checkNotNull(parent).landscape
        }
        // Set before doInit so that children added inside doInit are initialized at once by add().
        myIsInitialized = true

        stageModel = this.landscape.stageModel
        doInit()

        // The range end is read once; children added during this loop are already initialized by
        // add(), and the check skips them.
        for (i in 0 until myChildren.size) {
            val child = myChildren[i]
            if (child.myIsInitialized) continue
            child.init()
        }
        // Created after the children are initialized, so a subclass's task can rely on the child
        // state.
        myPreloadTask = doCreatePreloadTask()
        myPreloadTask?.let {
            if (!it.hasName()) it.setName("LandscapePart.preloadTask, path=$path")
            it.onFinishSignal.addOnce(object : EventListener<Event> {
                override fun onEvent(value: Event?) {
                    myPreloadTask = null
                }
            })
        }
    }

    /**
     * Gathers this part's preload task with those of its descendants. With no child tasks, the own
     * task (or null) is returned as is. Otherwise a CompositeTask is created on the first child
     * task found and holds the own task first. For example, own task T and children returning a,
     * null and c give a composite of T, a and c.
     */
    fun requestCompositePreloadTask(): Task? {
        var loadTask = this.myPreloadTask
        var compositeTask: CompositeTask? = null
        for (i in 0 until myChildren.size) {
            val childLoadTask = myChildren[i].requestCompositePreloadTask()
            if (childLoadTask == null) continue
            if (compositeTask == null) {
                compositeTask = CompositeTask()
                compositeTask!!.setName("LandscapePart.requestCompositePreloadTask(), c, LandscapePart=${this}")
                if (loadTask != null) {
                    compositeTask!!.add(loadTask)
                }
                loadTask = compositeTask
            }
            compositeTask!!.add(childLoadTask)
        }
        return loadTask
    }

    /**
     * Starts this part and its subtree. It attaches only itself (attachShallow) when the parent is
     * attached and it is visible, and leaves its children to attach in their own start().
     * doAfterAttach runs last, after all children have started.
     */
    fun start() {
        if (isStarted) {
            Log.log("LandscapePart.start(), second time call")
            return
        }
        startShallow()
        // A part without a parent cannot be started this way.
        val parent = checkNotNull(parent)
        if (parent.isAttached) {
            if (myIsVisible) {
                attachShallow()
                if (myIsAutoContentContainer) doContentAttach()
            } else {
                // An invisible part is not attached, but a display object already present under
                // its path is hidden.
                hideStageDob()
            }
        }
        for (i in 0 until myChildren.size) {
            val child = myChildren[i]
            if (child.isStarted) continue
            child.start()
        }
        if (isAttached) {
            doAfterAttach()
        }
    }

    private fun startShallow() {
        if (isStarted) {
            Log.log("LandscapePart.startShallow(), second time call")
            return
        }
        // doStart runs before the flag is set, so within the hook isStarted still reads false.
        doStart()
        isStarted = true
    }

    /**
     * Tears down in order: detach, dispose every child, run doDispose, then unlink from the
     * parent.
     */
    open fun dispose() {
        if (isAttached) detach()
        removeAll()
        doDispose()
        val parent = parent
        if (parent != null) {
            parent.remove(this)
            this.parent = null
        }
        isDisposed = true
    }

    /**
     * Starts the part if needed, binds its display object, then its content and children, and
     * finally calls doAfterAttach. A second call only logs.
     */
    open fun attach() {
        if (!isStarted) {
            startShallow()
        }

        if (isAttached) {
            Log.log("LandscapePart.attach(), second call")
            return
        }

        // For example, a pseudoZ of 200 with 4 pixels per meter gives a distance of 50.
        if (!myPseudoZ.isNaN()) {
            val view = view
            var pixelsPerMeter: Float = view.pixelsPerMeter
            distance = myPseudoZ/pixelsPerMeter
        }

        attachShallow()
        if (myIsAutoContentContainer) {
            doContentAttach()
            attachChildren()
        }
        doAfterAttach()
    }

    /**
     * Attach itself but not children.
     */
    private fun attachShallow() {
        if (isAttached) {
            Log.log("LandscapePart.attachShallow(), second call")
            return
        }
        // Set before attachDob and doAttach run, so hooks and children see this part as attached.
        isAttached = true

        attachDob()
        doAttach()
    }

    /**
     * Children are detached before onDetach fires and before doDetach, so listeners and the hook
     * see a subtree that is already detached.
     */
    open fun detach() {
        if (!isAttached) {
            Log.log("LandscapePart.detach(), part is not attached")
            return
        }
        isAttached = false
        detachChildren()
        onDetach.dispatch(null)
        doDetach()
        if (dob != null) detachDob()
    }

    /**
     * Visible children that are not yet attached get attached; invisible ones have the display
     * object under their path hidden instead.
     */
    protected fun attachChildren() {
        val n = myChildren.size//prevent change of children while looping
        for (i in 0..n-1) {
            val child = myChildren[i]
            if (child.visible) {
                if (!child.isAttached) child.attach()
            } else {
                child.hideStageDob()
            }
        }
    }

    /**
     * Works on a copy because a child's detach may dispose it, which removes it from myChildren.
     */
    protected fun detachChildren() {
        val n = myChildren.size//prevent change of children while looping

        //copy array to prevent it's change (with set parent = null) in case the child is dispose()
        val copyChildren = ArrayList<LandscapePart>(n)
        for (i in 0..n-1) {
            copyChildren.add(myChildren[i])
        }
        for (i in 0..n-1) {
            val child = copyChildren.get(i)
            if (child.isAttached) child.detach()
        }
    }

    private fun attachDob() {
        // A non-null dob means the object is already bound.
        if (dob != null) {
            Log.log("LandscapePart.attachDob(), sprite is already attached")
            return
        }
        doAttachDob()
    }

    /**
     * Binds dob by path. The path splits at its first slash only: "a/b/c" looks up container "a"
     * in the parent's content container, then a direct child named "b/c". A found object is
     * reused. Otherwise doCreateDob makes one, which is named, positioned from vectorX/vectorY and
     * inserted by anchor.
     */
    protected open fun doAttachDob() {
        val path:String? = path
        // no dob to attach
        if (path == null) return
        val parent = parent
        var dob = parent?.contentContainer ?: throw IllegalStateException("Required value was null.")
        var fieldName = path
        val i = path!!.indexOf("/")
        if (i != -1) {
            val i = path!!.indexOf("/") + 1
            val key = path.substring(i)
            val i1 = path.indexOf("/")
            val containerName = path.substring(0, i1)
            val container = DisplayUtil.findChild(dob, containerName)
            if (container !is DisplayObjectContainer) {
                Log.log("LandscapePart.doAttachDob(), parent is not container")
                return
            }
            dob = container
            fieldName = key
        }



        // Only a direct child is looked up by name here; the nested case was already handled by
        // switching to the named container.
        var ob = dob.getChildByName(fieldName)

        isEmpty = ob==null
        val pixelsPerMeter = view.pixelsPerMeter
        if (ob != null) {
            val isContainer = ob is DisplayObjectContainer
            // The wrapper takes the object's position, name and index; the object is reset to 0,0
            // and renamed WRAPPED_CONTENT_NAME inside it.
            if (!isContainer && wantContainer) {

                val containerSprite = DisplayObjectContainer()
                containerSprite.x = ob.x
                containerSprite.y = ob.y
                containerSprite.name = ob.name
                if (isContainer) {
                    containerSprite.setInteractive((ob as DisplayObjectContainer).isInteractive())
                }
                val index = dob.children.indexOf(ob)
                ob.x = 0f
                ob.y = 0f
                ob.name = WRAPPED_CONTENT_NAME
                containerSprite.addChild(ob)
                ob = containerSprite
                dob.addChildAt(ob, index)
            }
            isEmpty = ob is DisplayObjectContainer && ob !is OpaqueContainer && ob.children.size == 0
            run {
                ob.isVisible = true
                if (!myDistance.isNaN()) ob.pseudoZ = this.myDistance * pixelsPerMeter
            }
            this.dob = ob


        } else {
            // Recorded as myCreatedDob so that doDetachDob removes it again; found objects stay in
            // the scene after detach.
            ob = checkNotNull(doCreateDob())
            if (!myDistance.isNaN()) ob.pseudoZ = myDistance * pixelsPerMeter
            this.myCreatedDob = ob
            this.dob = ob


            if (!myDistance.isNaN()) ob.pseudoZ = myDistance * pixelsPerMeter

            val vectorScale = vectorScale
            if (!vectorX.isNaN()) ob.x = vectorX * vectorScale
            if (!vectorY.isNaN()) ob.y = vectorY * vectorScale

            ob.name = fieldName

            // With no anchor the object goes on top; with ANCHOR_FIRST it goes to the bottom;
            // otherwise it goes just below the anchor. For example, children sky, hills, trees
            // with anchor "trees" give sky, hills, new, trees.
            if (anchor == null) {
                dob.addChild(ob)
            } else if (anchor == ANCHOR_FIRST) {
                dob.addChildAt(ob, 0)
            } else {
                var anchorSprite = dob.getChildByName(anchor)
                // If the anchor is missing, the object goes just below the current top child.
                var anchorIndex = dob.children.size - 1
                if (anchorSprite == null) {

                    Log.log("LandscapePart.doAttachDob(), anchor not found, myPath="+ path + ", myAnchor=" + anchor)
                } else {
                    anchorIndex = dob.children.indexOf(anchorSprite)
                    if (anchorIndex == -1) {
                        Log.log("LandscapePart, anchorIndex = -1, myPath=" + path + ", myAnchor=" + anchor)
                        anchorIndex = dob.children.size - 1
                    }

                }
                dob.addChildAt(ob, anchorIndex)
            }

        }
        // The location and height are taken after placement, and are the base for the parallax
        // offsets and the near-parallax scale.
        setInitialLocation(ob.x, ob.y)
        myInitialHeight = DisplayUtil.getHeight(this.dob ?: throw IllegalStateException("Required value was null."))
    }

    @JvmField
    protected var myCreatedDob: DisplayObject? = null

    private var myInitialLocation: Point2? = null

    private var myInitialHeight = 0F

    protected open fun doCreateDob(): DisplayObject? {
        return DisplayObjectContainer()
    }

    /**
     * A found object stays in the scene, so it is moved back to its initial location to undo any
     * parallax shift before the part lets go of it.
     */
    private fun detachDob() {
        val dob: DisplayObject = dob ?: throw IllegalStateException("Required value was null.")
        doDetachDob()
        val initialLocation = myInitialLocation
        if (initialLocation != null) {
            dob.x = initialLocation.x
            dob.y = initialLocation.y
        }

        this.dob = null
    }

    /**
     * Removes only objects this part created; objects found by path are left in place.
     */
    protected open fun doDetachDob() {
        val createdDob = myCreatedDob
        if (createdDob != null) {
            val parent = createdDob.parent
            parent?.removeChild(createdDob)
            myCreatedDob = null
        }
    }

    @Throws(Throwable::class)
    open protected fun doInit() {
    }

    open protected fun doStageModelChange(delta: YoStageModelDelta) {
    }

    open protected fun doStart() {
    }

    open protected fun doAfterAttach() {
    }

    open protected fun doAttach() {
    }

    open protected fun doDetach() {
    }

    open protected fun doSpecialEvent(event: String?): Boolean {
        return false
    }

    open protected fun doDispose() {
    }

    open protected fun doLayout() {
    }

    open protected fun doPlay(value: Boolean) {
    }

    /**
     * Goes up the parent chain; the topmost part must override this or checkNotNull throws.
     */
    open fun buildDobForKey(path: String?): DisplayObject {
        val parent = checkNotNull(parent)
        return parent.buildDobForKey(path)
    }

    open protected fun doCreatePreloadTask(): Task? {
        return null
    }

    open protected fun doContentAttach() {
    }

    open protected fun doContentDetach() {
    }

    /**
     * Adds the part to the end, removing it from its old parent.
     * @param child
     */
    fun add(child: LandscapePart) {
        add(-1, child)
    }

    /**
     * Adds the part, removing it from its old parent.
     * @param index index to add at or -1 to add to the end
     * @param child
     */
    fun add(index: Int, child: LandscapePart) {
        // A part already under another parent is first removed there, which detaches it. The child
        // is then brought up to this part's lifecycle stage: init, start and attach, each only if
        // this part has reached it.
        val oldParent = child.parent
        oldParent?.remove(child)

        if (index != -1) {
            myChildren.add(index, child)
        } else {
            myChildren.add(child)
        }
        child.parent = this
        if (myIsInitialized && !child.myIsInitialized) child.init()
        if (isStarted && !child.isStarted) child.start()
        if (isAttached && !child.isAttached) child.attach()
    }

    fun remove(child: LandscapePart) {
        // Ignores parts that are not children of this part.
        if (child.parent !== this) return
        if (child.isAttached) {
            child.detach()
        }
        val i = myChildren.indexOf(child)
        if (i != -1) {
            myChildren.removeAt(i)
        } else {
            Log.log("LandscapePart.remove(), child not found in parent array.")
        }
        child.parent = null
    }

    fun removeAll() {
        // Each child's dispose() removes it from myChildren through remove(), which moves the loop
        // on; the counter caps it at 1000 passes if that ever stops happening.
        var count = 1000
        while (myChildren.size != 0) {
            myChildren[0].dispose()
            if (--count < 0) {
                Log.log("infinite loop in LandscapePart")
                break
            }
        }
        myChildren = ArrayList<LandscapePart>()
    }

    /**
     * Play state, read from the landscape and passed to attached children
     */
    open var isPlay: Boolean
        get()  = landscape.isPlay()
        set(value) {
            doPlay(value)
            for (i in 0 until myChildren.size) {
                val child = myChildren[i]
                if (!child.isAttached) continue
                child.isPlay = value
            }
        }

    open var distance: Float
        get() = myDistance
        set(value) {
            if (myDistance == value) return
            myDistance = value
        }

    /**
     * When not attached, the value waits for attach() to turn it into a distance.
     */
    fun setPseudoZ(value: Float) {
        myPseudoZ = value
        if (!isAttached) return
        val view = view
        var pixelsPerMeter: Float = view.pixelsPerMeter
        if (pixelsPerMeter.isNaN())
            throw IllegalStateException("LandscapePart.set-pseudoZ(), pixelsPerMeter is null, path=" + path)
        distance = myPseudoZ/pixelsPerMeter
    }

    /**
     * Skips a detached part and its whole subtree; each child checks its own attachment.
     */
    fun stageModelChange(delta: YoStageModelDelta) {
        if (!isAttached) return
        doStageModelChange(delta)
        for (i in 0 until myChildren.size) {
            myChildren[i].stageModelChange(delta)
        }
    }

    /**
     * Depth-first, parent before children; stops at the first part whose handler returns true.
     */
    fun specialEvent(event: String?): Boolean {
        if (doSpecialEvent(event)) return true
        for (i in 0 until myChildren.size) {
            if (myChildren[i].specialEvent(event)) return true
        }
        return false
    }

    /**
     * Runs on started parts, and only goes into children that are attached and visible.
     */
    fun layout() {
        if (!isStarted) return
        doLayout()
        for (i in 0 until myChildren.size) {
            val child = myChildren[i]
            if (child.isAttached && child.visible) child.layout()
        }
    }

    /**
     * Resolves in order: the explicit container, then the own dob, then the parent's content
     * container. It throws when the result is not a container, for example an unwrapped object
     * found by path.
     */
    val contentContainer: DisplayObjectContainer
        get() {
            if (!myIsAutoContentContainer) {
                return myContentContainer ?: throw IllegalStateException("Required value was null.")
            }
            var result: DisplayObject? = myContentContainer ?: dob
            if (result == null) result = checkNotNull(parent).contentContainer

            if (result !is DisplayObjectContainer) throw IllegalStateException()
            return result
        }

    /**
     * Moves the children from the old container to the new one: detach from the old one first, and
     * attach to the new one only while this part is attached.
     */
    fun setContentContainer(ob: DisplayObjectContainer) {
        if (myContentContainer === ob) return
        if (myContentContainer != null) {
            detachChildren()
            doContentDetach()
        }
        myContentContainer = ob
        if (isAttached) {
            doContentAttach()
            attachChildren()
        }
    }

    /**
     * A shortcut to the landscape stage
     */
    val stage: Stage
        get() = landscape.stage!!

    open val yostage: YoStage
        get() = landscape.yoStage

    /**
     * Showing attaches only when the parent is attached. Hiding detaches the part and then hides
     * the object left under its path, since found objects stay in the scene after detach.
     */
    var visible: Boolean
        get() = myIsVisible
        set(isVisible) {
            if (myIsVisible == isVisible) return
            myIsVisible = isVisible
            if (isVisible) {
                val parent = parent ?: throw IllegalStateException("Required value was null.")
                if (parent.isAttached) attach()
            } else {
                if (isAttached) {
                    detach()
                    hideStageDob()
                }
            }
        }

    /**
     * A null object is reported rather than thrown, and the "ground" key is used.
     */
    protected fun setDistanceColorTransform(ob: DisplayObject?, distance: Float) {
        if (ob == null) {
            ErrorReporter.report(IllegalArgumentException("ob is null"))
            return
        }
        setDistanceColorTransform(ob, distance, "ground")
    }

    /**
     * Apply color transform corresponding to the specified distance
     *
     * @param ob - display object to apply color transform to
     */
    protected fun setDistanceColorTransform(ob: DisplayObject, distance: Float, key: String?) {
        // The stage model fills the object's color transform for this distance and key, which is
        // then applied.
        val colorTransform = ob.requestColorTransform()
        stageModel.findColorTransform(colorTransform, distance, key)
        ob.applyColorTransform()
    }

    /**
     * Only parts with a path have anything to hide; the lookup uses DisplayUtil.findChild on the
     * parent's content container.
     */
    private fun hideStageDob() {
        val path = path ?: return
        val parent = parent ?: throw IllegalStateException("Required value was null.")
        val dob = DisplayUtil.findChild(parent.contentContainer, path)
        dob?.isVisible = false
    }

    open fun reflectParallax() {
        doReflectParallax()
    }

    /**
     * Shifts dob by the land's projected shift at the inherited parallax distance, on top of the
     * initial location. When myYParallaxDistance is set, the vertical shift uses it instead. When
     * a near distance is set, scaleY stretches the object between the two shifts. For example, a
     * height of 100, dy of -10 and a near shift of -30 give (-30+10+100)/100 = 0.8.
     */
    open protected fun doReflectParallax() {
        val dob = dob?:return
        val dobParallaxDistance = requestDobParallaxDistance()

        val land = view.land ?: throw IllegalStateException("Required value was null.")

        var v:Point2 = land.projectShiftAtDistance(dobParallaxDistance)
        val initialLocation = myInitialLocation
        if (initialLocation != null) {
            dob.x = initialLocation.x + v.x
            var dy = v.y
            if (!myYParallaxDistance.isNaN()) {
                v = land.projectShiftAtDistance(myYParallaxDistance)
                dy = v.y
            }

            dob.y = initialLocation.y + dy
            val y = dy

            if (!myNearParallaxDistance.isNaN()) {
                v = land.projectShiftAtDistance(myNearParallaxDistance)
                val dy2 = v.y
                val scaleY = (dy2 - y + myInitialHeight)/myInitialHeight
                dob.scaleY = scaleY
            }
        } else {
            dob.x = v.x
            dob.y = v.y
        }
    }

    @JvmField
    protected var myParallaxDistance: Float = Float.NaN
    /**
     * Changing it drops the cached effective distance of this part and of descendants that inherit
     * it.
     */
    open var parallaxDistance:Float
        get() = myParallaxDistance
        set(value) {
            if (myParallaxDistance == value) return
            myParallaxDistance = value
            deepResetDobParallaxDistance(this)
        }

    @JvmField
    protected var myYParallaxDistance: Float = Float.NaN

    private var myNearParallaxDistance: Float = Float.NaN

    fun setNearParallaxDistance(value: Float) {
        if (myNearParallaxDistance == value) return
        myNearParallaxDistance = value
    }

    private var myDobParallaxDistance = Float.NaN
    private var myIsDobParallaxDistanceValid = false

    /**
     * Returns this part's own distance, or walks up to the nearest ancestor with one, the root's
     * own value included; the root itself gets NaN. For example, self NaN, parent NaN and
     * grandparent 500 give 500. The result is cached until deepResetDobParallaxDistance clears it.
     */
    protected fun requestDobParallaxDistance(): Float {
        if (myIsDobParallaxDistanceValid) return myDobParallaxDistance
        var part:LandscapePart = this
        val rootPart = landscape.rootPart
        if (part === rootPart) return Float.NaN
        var parallaxDistance = myParallaxDistance
        while (parallaxDistance.isNaN() && part !== rootPart) {
            part = checkNotNull(part.parent)
            parallaxDistance = part.myParallaxDistance
        }
        myDobParallaxDistance = parallaxDistance
        myIsDobParallaxDistanceValid = true
        return parallaxDistance
    }

    /**
     * Stops at children with their own distance, since neither they nor their subtrees inherit
     * from this part.
     */
    private fun deepResetDobParallaxDistance(part: LandscapePart) {
        part.myDobParallaxDistance = Float.NaN
        part.myIsDobParallaxDistanceValid = false
        val children = part.myChildren
        for (i in 0 until children.size) {
            val child = children[i]
            // Children that set their own parallax distance keep their cached value. Other
            // children are reset along with their subtree.
            if (!child.myParallaxDistance.isNaN()) continue
            deepResetDobParallaxDistance(child)
        }
    }

    private var myIsParallaxSetInDescendant = false
    private var myIsParallaxSetInDescendantValid = false

    /**
     * True when any descendant has its own parallax distance. It is computed on first read and
     * cached from then on.
     */
    val isParallaxSetInDescendant: Boolean
        get() {
            if (myIsParallaxSetInDescendantValid) return myIsParallaxSetInDescendant
            var flag = false
            val n = myChildren.size
            var i = 0
            while (i<n) {
                val child = myChildren[i]
                flag = if (!child.myParallaxDistance.isNaN()) true else child.isParallaxSetInDescendant
                if (flag) break
                i++
            }
            myIsParallaxSetInDescendant = flag
            myIsParallaxSetInDescendantValid = true
            return flag
        }

    private fun setInitialLocation(x: Float, y: Float) {
        // Reuses the existing Point2 rather than allocating a new one on each attach.
        val initialLocation = myInitialLocation ?: Point2(x, y)
        initialLocation.x = x
        initialLocation.y = y
        myInitialLocation = initialLocation
    }

    val soundManager: SoundManager
        get() = landscape.stageModel.soundManager

    open val vectorScale: Float
        get() = view.vectorScale


    @JvmField
    var name: String? = null

    override fun toString(): String {
        return if (name != null) {
            "${super.toString()}, name=$name"
        } else super.toString()
    }

    /**
     * Pre-order over every child, whatever its attached or started state.
     */
    fun opened() {
        doOpened()
        for (part in myChildren) {
            part.opened()
        }

    }

    open protected fun doOpened() {
    }

    companion object {
        const val ANCHOR_FIRST = "#first"
        const val WRAPPED_CONTENT_NAME = "content"
    }

    /**
     * Placed after every property declaration so that init(landscape) runs with myChildren and the
     * other fields already initialized.
     */
    init {
        if (landscape != null) {
            this.init(landscape)
        }
    }
}
