/*
 * Wraps one content DisplayObject in a container that keeps a world position (x, y, z) apart from
 * its drawn position. It maps world to screen through an optional LocationTransform or Projector,
 * and sets depth scale, mirroring and sibling order from z, facing direction and flip. Scripts run
 * through runScript, at most one queued behind the current one. The queued script starts at a
 * control point or when the current script finishes normally. Ticks reach the script from the
 * attached Ticker, and doAdded/doRemoved attach and detach the content and the projector listener.
 */
package rs.lib.gl.dob

import rs.lib.Config
import rs.lib.Projector
import rs.lib.core.event.Signal
import rs.lib.gl.box.BoxBounds
import rs.lib.Log
import rs.lib.core.event.Event
import rs.lib.core.event.EventListener
import rs.lib.display.DisplayObject
import rs.lib.display.DisplayObjectContainer
import rs.lib.display.Point2
import rs.lib.display.Rectangle
import rs.lib.mp.task.TaskEvent
import rs.lib.script.Script
import rs.lib.time.Ticker

open class Dob(content: DisplayObject?) : DisplayObjectContainer() {

	@JvmField
	var content: DisplayObject

	init {
		// The parameter is nullable, but null is rejected here, so content is always set after
		// construction.
		if (content == null) throw RuntimeException("dob is null")
		this.content = content
	}

	@JvmField
	var onControlPoint = Signal<Event>()

	@JvmField
	var xSpeed = 0f
    @JvmField
    var ySpeed = 0f
    @JvmField
    var zSpeed = 0f
    var xTargetSpeed = 0f
    var xAccel = 0f

	@JvmField
	var onFlipX = Signal<Event>()

	@JvmField
	var data: Any? = null

	@JvmField
	var script: Script? = null

	protected var myTicker: Ticker? = null

	var isIdle: Boolean = false

	private var myLocationTransform: LocationTransform? = null

	private var myNextScript: Script? = null

	var width = 0f
    var height = 0f
	@JvmField
	var autodispose = false
	private var myIsZOrderUpdateEnabled = false

	private var myWorldX = 0f
	
	protected var myWorldY = 0f

	/**
	 * The setter turns a screen value back into world space at the current world z and goes
	 * through worldX, so projection is applied again. Without a projector, screenX = 10 gives
	 * worldX 10 and x 10.
	 */
	var screenX: Float
		get() = super.x
		set(value) {
			val projector = projector
			if (projector != null) {
				worldX = projector.unprojectX(value, myWorldZ)
			} else {
				worldX = value
			}
		}

	var screenY: Float
		get() = super.y
		set(value) {
			val projector = projector
			if (projector != null) {
				worldY = projector.unprojectY(value, myWorldZ)
			} else {
				worldY = value
			}
		}


	/**
	 * Writes the drawn x directly and leaves worldX unchanged, so the next worldX change
	 * overwrites it.
	 */
	fun setDobX(value: Float) {
		super.x = value
	}

    fun setDobY(value: Float) {
        super.y = value
    }

	@JvmField
	protected var myWorldZ = 0f

    /**
     * An unchanged value returns early. With a LocationTransform, the transform decides x, y and
     * rotation (a NaN rotation leaves rotation as it is) and the projector is skipped. Otherwise x
     * is projected at the current z.
     */
    var worldX: Float
        get() = myWorldX
        set(value) {
            if (myWorldX == value) return
            myWorldX = value
            var t = myLocationTransform
            if (t != null) {
                t.applyTo(this)
                super.x = t.x
                super.y = t.y
                val r = t.rotation
                if (!java.lang.Float.isNaN(r)) {
                    super.rotation = r
                }
                return
            }
            val projector = projector
            if (projector != null) {
                super.x = projector.projectX(value, myWorldZ)
            } else {
                super.x = value
            }
        }

    var worldY: Float
		get() = myWorldY
		set(value) {
			if (myWorldY == value) return
			myWorldY = value
			var t = myLocationTransform
			if (t != null) {
				t.applyTo(this)
				super.x = t.x
				super.y = t.y
				val r = t.rotation
				if (!java.lang.Float.isNaN(r)) {
					super.rotation = r
				}
				return
			}
			val projector = projector
			if (projector != null) {
				super.y = projector.projectY(value, myWorldZ)
			} else {
				super.y = value
			}
		}


	/**
	 * Only stores the projector; position and scale are recomputed on the next world change. The
	 * onChange subscription is made in doAdded with the projector held at that time.
	 */
	var projector: Projector? = null
		 set(value) { field = value }

    /**
     * With a projector, both x and y are reprojected at the new depth without consulting the
     * LocationTransform. Sibling order updates only if enabled, and scale is always recomputed
     * because it depends on depth.
     */
    var worldZ: Float
        get() = myWorldZ
        set(value) {
            if (myWorldZ == value) return
            myWorldZ = value
            val projector = projector
            if (projector != null) {
                super.x = projector.projectX(myWorldX, value)
                super.y = projector.projectY(myWorldY, myWorldZ)
            }
			if (myIsZOrderUpdateEnabled) {
				updateZOrder()
			}
			updateDobScale()
        }

    /**
     * Reorders and rescales even when z-order updates are disabled.
     */
    fun reflectZ() {
        updateZOrder()
		updateDobScale()
      }
	
	// Moves this dob among its siblings: before the neighbours with a lower z, after the ones with a higher z
	fun updateZOrder() {
		val parent = parent
		if (parent == null) return
		val selfIndex = parent.children.indexOf(this)
		if (selfIndex==-1) Log.warn("child is not inside parent");
		var newIndex = selfIndex
		var i = selfIndex
		// The backward scan moves this earlier while earlier visible siblings have lower z. Hidden
		// siblings and non-Dobs with NaN pseudoZ are skipped, and the first sibling not lower
		// stops it. With z [5, 1, 3(self)], index 1 qualifies and 5 stops the scan, giving [5, 3,
		// 1].
		while (i-- != 0) {
			val child = parent.getChildAt(i)
			if (!child.isVisible) continue
			var z = 0f
			val childDob = child as? Dob
			if (childDob != null) {
                z = childDob.myWorldZ
			}
			else {
				z = child.pseudoZ
				if (java.lang.Float.isNaN(z)) continue
			}
			if (myWorldZ > z) {
				newIndex = i
			} else {
				break
			}
		}
		i = selfIndex
		val numChildren = parent.children.size
		// The forward scan mirrors the backward one, moving this later past visible siblings with
		// higher z.
		while (i++ != numChildren - 1) {
			var child = parent.getChildAt(i)
			if (!child.isVisible) continue
			var z = 0f
			val childDob = child as? Dob
			if (childDob != null) {
                z = childDob.myWorldZ
			} else {
				z = child.pseudoZ
				if (java.lang.Float.isNaN(z)) continue
			}
			if (myWorldZ < z) {
				newIndex = i
			} else {
				break
			}
		}
		if (selfIndex == newIndex) return
		parent.addChildAt(this, newIndex)
	}

	/**
	 * Defaults to 2, the same as myDirection, so a new Dob is not mirrored.
	 */
	private var myMcDirection = 2;

	/**
	 * scaleX becomes myScaleX × depth scale × ±1. For example, myScaleX 2, scaleAt 0.5 and
	 * direction 3 against clip direction 2 give −1.
	 */
	private fun updateDobScale() {
		// mirrored when either flipX is set or the direction differs from the clip's direction, but not both
		val doFlip = !(myFlipX && myDirection != myMcDirection || !myFlipX && myDirection == myMcDirection)
		var z_scale = 1f
		val projector = projector
		if (projector != null) {
			z_scale = projector.scaleAt(myWorldZ)
		}
		val flip = if (doFlip) -1 else +1
        super.scaleX = myScaleX * z_scale * flip
		super.scaleY = myScaleY * z_scale
	}

	/**
	 * This is the applied scaleX, including depth and mirroring, so it can be negative.
	 */
	val dobScale: Float
		get() = super.scaleX

	private var myScaleX = 1.0f
	private var myScaleY = 1.0f

	open var scale: Float
	get() = myScaleX
	set(value) {
		myScaleX = value
		myScaleY = value
		updateDobScale()
	}

	/**
	 * The setter stores the requested scale, but the getter returns the applied one, so setting 2
	 * can read back as −1.
	 */
	override var scaleX: Float
		get() = super.scaleX
		set(value) {
			myScaleX = value
			updateDobScale()
		}

	override var scaleY: Float
		get() = super.scaleY
		set(value) {
			myScaleY = value
			updateDobScale()
		}

	/**
	 * Gives the depth factor alone, or 1 without a projector.
	 */
	val zScale: Float
		get() {
			return projector?.scaleAt(myWorldZ) ?: 1.0f
		}

	@JvmField
	var onDisposed = Signal<DobEvent>()

	private var myDirection = 2
	private var myFlipX = false

    var isFlipX
        get() = myFlipX
        set(value) {
			if (myFlipX == value) return
            myFlipX = value
			updateDobScale()
            onFlipX.dispatch(null)
        }

    /**
     * Moves the tick listener from the old ticker to the new one; null only detaches it.
     */
    fun setTicker(ticker: Ticker?) {
		val myTicker = myTicker
		if (myTicker === ticker) return
		myTicker?.onTick?.remove(onTickerTick)
		this.myTicker = ticker
        if (ticker == null) return
        ticker.onTick.add(onTickerTick)
    }

    private var myIsPlay = true


    /**
     * Reaches only the current script; startScript copies the state onto later scripts.
     */
    open var isPlay
        get() = myIsPlay
        set(value) {
            if (myIsPlay == value) return
            myIsPlay = value
            script?.isPlay = value
        }

    fun runScript(s: Script) {
        runScriptImpl(s, false)
    }

	fun runScriptSmooth(s: Script) {
		runScriptImpl(s, true)
	}

	/**
	 * Repeats of the queued script, or of the current one when nothing is queued, are ignored. Any
	 * queued script is cancelled. A smooth request while busy and not idle is queued; otherwise
	 * the running script is cancelled and the new one starts.
	 */
	private fun runScriptImpl(script: Script, isSmooth: Boolean) {
		val nextScript = myNextScript
		if (nextScript != null) {
			if (nextScript === script) return
		}
		else if (this.script === script) {
			return
		}

		val nextScriptVar = myNextScript
		if (nextScriptVar != null) {
			myNextScript = null
			nextScriptVar.cancel()
		}
		val scriptVar = this.script
		if (scriptVar != null && scriptVar.isRunning()) {
			if (isSmooth && !isIdle) {
				myNextScript = script
			} else {
				// Cleared before cancel so that onScriptFinish sees a script that is no longer
				// current and ignores it.
				this.script = null
				scriptVar.cancel()
				startScript(script)
			}
		} else {
			startScript(script)
		}
	}

    /**
     * The finish listener is added before start() so that a finish during start is still seen.
     */
    private fun startScript(script: Script) {
        val scriptVar = this.script
        if (scriptVar != null) {

            scriptVar.onFinishSignal.remove(onScriptFinish)
            this.script = null
            scriptVar.cancel()
        }
        this.script = script
        script.onFinishSignal.add(onScriptFinish)
        script.isPlay = myIsPlay
        script.start()
    }

    open var direction
        get() = myDirection
        set(value) {
			if (myDirection == value) return
            myDirection = value
			updateDobScale()
        }

	/**
	 * This is the direction the content itself faces; when direction differs from it, the content
	 * is mirrored.
	 */
	fun setMcDirection(value: Int) {
		myMcDirection = value
		updateDobScale()
	}

    val directionSign: Int
        get() {
            val d = myDirection;
            // Directions 2 and 3 give +1; every other value gives −1.
            val s = if (d == 2 || d == 3) +1 else -1
            return s
        }

    fun controlPoint() {
        handleControlPoint()
    }

    /**
     * Listeners hear the control point first. A queued script then replaces a running current one.
     * If the current script exists but is not running, the queue is left as it is.
     */
    private fun handleControlPoint() {
        onControlPoint.dispatch(null)
        val next = myNextScript
        if (next == null) return
        val s = script
        if (s != null) {
            if (!s.isRunning()) return
            s.cancel()
            // Cancelling normally clears script through onScriptFinish; if something is still set,
            // the queued script waits.
            if (this.script != null) return
        }
        myNextScript = null
        startScript(next)
    }

    /**
     * Throws ClassCastException when the content is not a container.
     */
    val container: DisplayObjectContainer get() = content as DisplayObjectContainer

    /**
     * Only applyTo runs here; copying the transform's x, y and rotation onto this happens in the
     * worldX/worldY setters.
     */
    fun setLocationTransform(t: LocationTransform) {
        if (myLocationTransform === t) return
        myLocationTransform = t
        t.applyTo(this)
    }

    open fun tick(millis: Long) {
        val s = script
        if (s != null) {
            s.tick(millis)
        }
    }

    /**
     * Enabling does not reorder at once; reordering happens on the next worldZ change or doAdded.
     */
    fun setZOrderUpdateEnabled(v: Boolean) {
        if (myIsZOrderUpdateEnabled == v) return
        myIsZOrderUpdateEnabled = v;
    }

    /**
     * The hit rectangle is centred on the origin and is at least the minimum size divided by
     * scale. With Config.scale 2, scale 0.5 and a measured size of 20×100, the minimum is 60/0.5 =
     * 120, giving Rectangle(−60, −60, 120, 120).
     */
    @JvmOverloads
    fun autoSizeAndHitArea(minWidth: Int = -1, minHeight: Int = -1) {
        val mWidth = if (minWidth!=-1) minWidth else (30*Config.scale).toInt()
        val mHeight = if (minHeight!=-1) minHeight else (30*Config.scale).toInt()
		val size = Point2()
		BoxBounds.measurer.measure(this, size)
        width = size.x
		height = size.y

        val hWidth = size.x.coerceAtLeast(mWidth / scale)
		val hHeight = size.y.coerceAtLeast(mHeight / scale)
        hitRect = Rectangle(-hWidth / 2f, -hHeight / 2f, hWidth, hHeight)
    }

	/**
	 * Detaches the ticker, drops the queued script, cancels a running script and then announces
	 * disposal.
	 */
	override fun doDispose() {
        if (myTicker != null) setTicker(null)
		myNextScript?.let { myNextScript = null }
		script?.let {
			if (it.isRunning()) {
				it.cancel()
			}
			script = null
		}

		val e = DobEvent("disposed", this)
		onDisposed.dispatch(e)
	}

	/**
	 * The content becomes a child each time this is added, and z-order is fixed before
	 * super.doAdded.
	 */
	override fun doAdded() {
		addChild(content)
        if (myIsZOrderUpdateEnabled) updateZOrder()
		super.doAdded()
        val projector = projector
        if (projector != null) {
            projector.onChange?.add(onYProjectionChange)
        }
	}

	@Throws(Throwable::class)
	override fun doRemoved() {
        if (content.parent != null) removeChild(content)
        projector?.onChange?.remove(onYProjectionChange);
		super.doRemoved()
	}

    /**
     * Recomputes only y; x and any LocationTransform are left alone. Throws if the projector
     * became null while subscribed.
     */
    private val onYProjectionChange = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            handleYProjectionChange(e)
        }

        fun handleYProjectionChange(e: Event?) {
            super@Dob.y = checkNotNull(projector).projectY(myWorldY, myWorldZ)
		}
	}

	private val onTickerTick = object : EventListener<Event> {
		override fun onEvent(e: Event?) {
			handleTickerTick(e)
		}

		fun handleTickerTick(e: Event?) {
			// Ticks that arrive after disposal are ignored; otherwise the ticker's time goes to
			// tick.
			if (isDisposed) return
			val time = checkNotNull(myTicker).time
			tick(time)
		}
	}

    override fun doStageRemoved() {
        super.doStageRemoved();
        if (autodispose && !isDisposed) dispose();
    }

    private val onScriptFinish = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            handleScriptFinish(e)
        }

        // The listener removes itself from the finished script and ignores scripts that are no
        // longer current. A cancelled finish starts nothing, because the canceller starts the next
        // script; a normal finish starts the queued one.
        fun handleScriptFinish(e: Event?) {
            val s = (e as TaskEvent).task as Script
            s.onFinishSignal.remove(this)
            if (script !== s) return
            script = null;
            if (s.isCancelled()) return;
            val next = myNextScript
            if (next != null) {
                myNextScript = null
                startScript(next)
            }
        }

	}

	companion object {

		@JvmStatic
		fun getDobZ(dob: DisplayObject): Float {
			if (dob is Dob) {
				return dob.worldZ
			}
			else {
				return dob.pseudoZ
			}
		}
	}

}
