/*
 * Switches a landscape between a default photo view and an optional night photo view by sun
 * elevation, cross-fading between them. afterManifestPreload creates the views and joins their
 * preload tasks to the landscape's preload. When that finishes, and later on attach or on light
 * changes, updateView picks the target view, preloading the night view first if needed.
 * setTargetVisibility then starts a fade by building a FadeDisplay and subscribing onFadeTick to
 * the ticker. onFadeTick moves the alpha each tick and, at 0 or 1, swaps the landscape's view and
 * calls finishFade. A non-null myFadingView marks a running fade.
 */
package yo.lib.gl.stage.landscape.photo

import rs.lib.display.DisplayObjectContainer
import rs.lib.display.Stage
import rs.lib.core.event.Event
import rs.lib.core.event.EventListener
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.pixi.FadeDisplay
import rs.lib.pixi.PixiRendererImpl
import rs.lib.pixi.Sprite
import rs.lib.util.MathUtil
import yo.lib.gl.stage.landscape.Landscape
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.stage.landscape.LandscapeRootPart
import yo.lib.gl.stage.landscape.LandscapeView
import yo.lib.gl.stage.landscape.LandscapeViewInfo
import yo.lib.gl.stage.landscape.LandscapeViewManifest
import yo.lib.gl.stage.landscape.SkyLandscapeView
import yo.lib.gl.stage.model.YoStageModelDelta

class PhotoViewsController : LandscapePart() {
    /**
     * Non-null while a night preload runs; updateView returns early while it is set, so only one
     * preload is started at a time.
     */
    private var myNightViewLoadTask: Task? = null
    private var myNightView: PhotoLandscapeView? = null
    private var myDefaultView: LandscapeView? = null
    /**
     * Alpha of the fade sprite, clamped to 0..1; 1 means the fading view is fully in.
     */
    private var myFadeAlpha = 0f
    /**
     * Alpha change per millisecond of ticker delta, recomputed by updateView from sun elevation.
     */
    private var myAlphaSpeedPerMs = 0f
    /**
     * Set by setTargetVisibility when a fade starts and cleared by finishFade, so it is non-null
     * exactly while a fade runs.
     */
    private var myFadingView: LandscapeView? = null
    private var myFadeDisplay: FadeDisplay? = null
    /**
     * Milliseconds left before the alpha starts moving; counted down by onFadeTick.
     */
    private var myFadeDelay: Long = 0
    private var myTargetVisibility = false

    /**
     * Clears the task reference before checking success, so a failed preload does not block a
     * later updateView from requesting again.
     */
    private val onNightViewPreloadFinish: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            val task: Task = (e as TaskEvent).task
            myNightViewLoadTask = null
            if (!task.isSuccess()) return
            if (!isAttached) return
            updateView()
        }
    }

    override fun doInit() {
        // A sky view stands as the landscape's view until afterManifestPreload sets a photo view.
        setView(SkyLandscapeView(landscape))
    }

    // Advances the cross-fade between the default view and the fading view on every tick
    private val onFadeTick: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            val landscape: Landscape = checkNotNull(landscape)
            val rootPart: LandscapeRootPart = landscape.rootPart
            val sprite: Sprite = checkNotNull(myFadeDisplay?.sprite)
            val view: LandscapeView = checkNotNull(myDefaultView)
            val fadingView: LandscapeView = checkNotNull(myFadingView)
            val dt: Long = stageModel.ticker.delta
            // During the delay a tick only counts down; with delay 1000 and 16 ms ticks about 63
            // ticks pass, and the tick that reaches 0 still returns without fading.
            if (myFadeDelay != 0L) {
                myFadeDelay -= dt
                if (myFadeDelay < 0) {
                    myFadeDelay = 0
                }
                return
            }
            var done = true
            if (myTargetVisibility) {
                myFadeAlpha += dt * myAlphaSpeedPerMs
                // Fade-in done: the fading view's display object goes back from the fade container
                // to the content container, and the default view is replaced.
                if (myFadeAlpha > 1) {
                    myFadeAlpha = 1.toFloat()
                    checkNotNull(rootPart.contentContainer).addChild(checkNotNull(fadingView.dob))
                    rootPart.remove(view)
                    setView(fadingView)
                } else {
                    done = false
                }
            } else {
                myFadeAlpha -= dt * myAlphaSpeedPerMs
                // Fade-out done: the fading view is dropped and the default view restored.
                if (myFadeAlpha < 0) {
                    myFadeAlpha = 0f
                    rootPart.remove(fadingView)
                    setView(view)
                } else {
                    done = false
                }
            }
            // Set even on completion, before finishFade removes the display.
            sprite.alpha = myFadeAlpha
            if (done) {
                finishFade()
            }
        }
    }

    /**
     * The fade is cancelled first because cancelFade still needs myNightView to remove it from the
     * root part.
     */
    override fun doDispose() {
        if (myFadingView != null) {
            cancelFade()
        }
        val nightView = myNightView
        if (nightView != null) {
            if (!nightView.isDisposed) {
                nightView.dispose()
            }
            myNightView = null
        }
        val nightViewLoadTask = myNightViewLoadTask
        if (nightViewLoadTask != null) {
            nightViewLoadTask.cancel()
            myNightViewLoadTask = null
        }
        val defaultView = myDefaultView
        if (defaultView != null) {
            if (!defaultView.isDisposed) {
                defaultView.dispose()
            }
            myDefaultView = null
        }
    }

    override fun doStageModelChange(delta: YoStageModelDelta) {
        // Before afterManifestPreload has created the default view there is nothing to switch to.
        if (myDefaultView == null) return
        if (delta.all || delta.light) {
            updateView()
        }
    }

    override fun doAttach() {
        super.doAttach()
        if (myDefaultView == null) {
            return
        }
        updateView()
    }

    private fun findCurrentViewInfo(): LandscapeViewInfo? {
        val landscape: Landscape = checkNotNull(landscape)
        val sun = stageModel.astro.sunMoonState.sun
        // Only the night view is ever chosen, and only below SUN_ELEVATION_NIGHT; null means the
        // default view, also when the landscape has no night view.
        return if (sun.elevation < SUN_ELEVATION_NIGHT) landscape.info.findViewById(LandscapeViewInfo.ID_NIGHT) else null
    }

    private fun updateView() {
        if (!isAttached) return
        val defaultView: LandscapeView = myDefaultView ?: throw NullPointerException("myDefaultView is null")
        val landscape: Landscape? = this.landscape
        val sun = stageModel.astro.sunMoonState.sun
        // Fade speed grows with elevation: 0.001 per ms at 1.5 (a full fade in about 1000 ms) up
        // to 0.01 at 10 (about 100 ms).
        myAlphaSpeedPerMs = MathUtil.interpolate(
            sun.elevation.toFloat(),
            SUN_ELEVATION_NIGHT.toFloat(),
            SUN_ELEVATION_DAY.toFloat(),
            0.001f,
            0.01f
        )
        // Above day elevation a fade takes about 10 ms.
        if (sun.elevation > SUN_ELEVATION_DAY) {
            myAlphaSpeedPerMs = 0.1f
        }
        val viewInfo: LandscapeViewInfo? = findCurrentViewInfo()
        if (viewInfo != null && LandscapeViewInfo.ID_NIGHT == viewInfo.id) {
            var nightView: PhotoLandscapeView? = myNightView
            if (nightView == null) {
                nightView = PhotoLandscapeView(landscape, viewInfo)
                nightView.name = "view.night"
                myNightView = nightView
            }
            // The running preload's finish listener calls updateView again, which then resumes
            // from here.
            if (myNightViewLoadTask != null) {
                return
            }
            val task: Task? = nightView.requestCompositePreloadTask()
            myNightViewLoadTask = task
            if (task != null) {
                // Keep the default view until the night view is loaded
                task.onFinishSignal.add(onNightViewPreloadFinish)
                task.start()
                setView(defaultView)
                return
            }
            val manifest: LandscapeViewManifest = viewInfo.manifest
            // Entrance mode 0 waits NIGHT_ENTRANCE_DELAY_MS (1000 ms) before fading in; other
            // modes start at once.
            val delay: Long = if (manifest.entranceMode == 0) NIGHT_ENTRANCE_DELAY_MS else 0
            setTargetVisibility(nightView, delay, true)
        } else {
            // Out of night, an existing night view is faded out; if none was ever created the
            // default view is just shown.
            val nightView = myNightView
            if (nightView != null) {
                setTargetVisibility(nightView, 0, false)
            } else {
                setView(defaultView)
            }
        }
    }

    /**
     * Starts or redirects a fade. With a fade running and the same direction, or with none running
     * and the night view's attachment already matching visible, nothing changes. A direction flip
     * during a fade only updates delay and target, so the alpha reverses from its current value.
     */
    private fun setTargetVisibility(fadingView: LandscapeView, delay: Long, visible: Boolean) {
        val landscape: Landscape = checkNotNull(landscape)
        if (myFadingView != null) {
            if (myTargetVisibility == visible) {
                return
            }
        } else {
            if (visible == (myNightView?.parent != null)) {
                return
            }
        }
        myFadeDelay = delay
        myTargetVisibility = visible
        val defaultView: LandscapeView = myDefaultView ?: throw NullPointerException("myDefaultView is null")
        check(defaultView != fadingView) { "Default fadingView fade is not supported" }
        if (myFadingView == null) {
            myFadingView = fadingView
            val rootPart: LandscapeRootPart = landscape.rootPart
            // If the default view is not attached, the fading view is removed and re-added after
            // it, so the fading view is always added after the default view.
            if (defaultView.parent == null) {
                if (fadingView.parent != null) {
                    rootPart.remove(fadingView)
                }
                rootPart.add(defaultView)
            }
            if (fadingView.parent == null) {
                rootPart.add(fadingView)
            }
            val stage: Stage = landscape.stage ?: throw NullPointerException("stage is null")
            val renderer: PixiRendererImpl = stage.renderer as PixiRendererImpl
            val display = FadeDisplay(renderer)
            // The fade display is inserted at index 0 of the stage, while its sprite goes into the
            // root part's content container.
            stage.addChildAt(display, 0)
            rootPart.contentContainer.addChild(display.sprite)
            check(fadingView.isAttached) { "fadingView is detached" }
            // The fading view's display object lives in the fade container until onFadeTick moves
            // it back at the end of a fade-in.
            display.container.addChild(checkNotNull(fadingView.dob) { "fadingView.getDob() is null" })
            // A fade-in starts from transparent, a fade-out from opaque.
            myFadeAlpha = if (visible) 0f else 1f
            display.sprite.alpha = myFadeAlpha
            myFadeDisplay = display
            stageModel.ticker.signal.add(onFadeTick)
        } else {
            check(myFadingView == fadingView) { "myFadingView is not null" }
        }
    }

    /**
     * Tears down the fade and also detaches the night view, so it needs myNightView set whenever a
     * fade is running.
     */
    private fun cancelFade() {
        val landscape: Landscape = checkNotNull(landscape)
        finishFade()
        val nightView = myNightView ?: throw NullPointerException("myNightView is null")
        landscape.rootPart.remove(nightView)
    }

    /**
     * Can be called with no display present; it always clears fade state and unsubscribes
     * onFadeTick.
     */
    private fun finishFade() {
        val fadeDisplay = myFadeDisplay
        if (fadeDisplay != null) {
            // A fade display disposed with the stage has left it; finishFade throws if one not
            // disposed was never added to a parent.
            if (!fadeDisplay.isDisposed) {
                val parent: DisplayObjectContainer = fadeDisplay.parent ?: throw NullPointerException("parent is null")
                // The fade container is emptied before the display leaves its parent.
                fadeDisplay.container.removeChildren()
                parent.removeChild(fadeDisplay)
                val spriteParent: DisplayObjectContainer? = fadeDisplay.sprite.parent
                spriteParent?.removeChild(fadeDisplay.sprite)
            }
        }
        myFadeDisplay = null
        myFadingView = null
        stageModel.ticker.signal.remove(onFadeTick)
    }

    /**
     * Assigns only when the view differs by identity.
     */
    private fun setView(value: LandscapeView) {
        val landscape: Landscape = checkNotNull(landscape)
        if (landscape.view !== value) {
            landscape.view = value
        }
    }

    /**
     * Groups the default and night view preloads into one task added to the landscape's preload,
     * so that preload waits for them; on success, unless disposed, updateView picks the view.
     */
    fun afterManifestPreload(landscapePreloadTask: CompositeTask) {
        val landscape: Landscape = checkNotNull(landscape)
        val viewsPreloadTask = CompositeTask()
        viewsPreloadTask.name = "viewsPreloadTask"
        viewsPreloadTask.onFinishSignal.add(object : EventListener<Event> {
            override fun onEvent(e: Event?) {
                if (!viewsPreloadTask.isSuccess()) return
                if (isDisposed) return
                updateView()
            }
        })
        val info: LandscapeInfo = landscape.info
        val defaultViewInfo: LandscapeViewInfo = info.defaultView
        val defaultView = PhotoLandscapeView(landscape, defaultViewInfo)
        defaultView.name = "view.default"
        val defaultViewTask: Task? = defaultView.requestCompositePreloadTask()
        if (defaultViewTask != null) {
            viewsPreloadTask.add(defaultViewTask)
        }
        myDefaultView = defaultView
        var viewInfo: LandscapeViewInfo? = findCurrentViewInfo()
        if (viewInfo != null && LandscapeViewInfo.ID_NIGHT == viewInfo.id) {
            val nightView = PhotoLandscapeView(landscape, viewInfo)
            nightView.name = "view." + viewInfo.id
            val nightViewTask: Task? = nightView.requestCompositePreloadTask()
            if (nightViewTask != null) {
                viewsPreloadTask.add(nightViewTask)
            }
            // At start-up at night the night view is set directly, with no fade.
            setView(nightView)
            myNightView = nightView
        } else {
            setView(defaultView)
        }
        landscapePreloadTask.add(viewsPreloadTask)
    }

    companion object {
        /**
         * Sun elevation thresholds: below NIGHT the night view is chosen, and between NIGHT and
         * DAY updateView derives the fade speed.
         */
        private const val SUN_ELEVATION_NIGHT = 1.5
        private const val SUN_ELEVATION_DAY = 10.0
        private const val NIGHT_ENTRANCE_DELAY_MS: Long = 1000
    }
}
