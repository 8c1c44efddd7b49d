/*
 * Groups a locomotive and its vans in one container actor. attachVan lays the vans out one after
 * another using running offsets. Each tick moves screenX by speed times elapsed time in the travel
 * direction, and subclasses turn wheels through tickWheelRotation. While on stage, the train
 * follows stage-model light changes and recolours itself according to its depth.
 */
package yo.lib.gl.town.train

import java.util.ArrayList
import rs.lib.event.DeltaEvent
import rs.lib.core.event.Event
import rs.lib.core.event.EventListener
import rs.lib.display.DisplayObjectContainer
import yo.lib.gl.stage.landscape.LandscapeActor
import yo.lib.gl.stage.landscape.LandscapeView
import yo.lib.gl.stage.model.YoStageModelDelta

/**
 * Train "super class" container for Loco and vans
 */
open class Train(landscapeView: LandscapeView, locoContainer: DisplayObjectContainer):
    LandscapeActor(landscapeView, DisplayObjectContainer()) {

    /**
     * The x offset of the first van, measured from the locomotive.
     */
    protected var attachX = 0f

    private val vans = ArrayList<Van>()

    /**
     * Holds 1 / wheelRadius. It stays NaN until wheelRadius is set, and while NaN every wheel
     * rotation becomes NaN.
     */
    private var myDxToAngleFactor = Float.NaN

    private var myWheelRadius = Float.NaN

    init {
        container.addChild(locoContainer)
    }

    /**
     * Reacts only to deltas flagged as all or light.
     */
    private val onStageModelChange = EventListener<Event> { e: Event? ->
        val delta = (e as DeltaEvent).delta as YoStageModelDelta
        if (delta.all || delta.light) {
            updateLight()
        }
    }

    var wheelRadius: Float
        get() = myWheelRadius

    set(value) {
        myWheelRadius = value
        if (value.isNaN()) {
            myDxToAngleFactor = Float.NaN
            return
        }
        // The rotation change equals deltaX / radius, so moving one radius of distance adds 1 to
        // the rotation.
        myDxToAngleFactor = 1 / myWheelRadius
    }

    fun attachVan(newVan: Van) {
        // Sums the train's offset and every earlier van's offset. For example, with 471 and two
        // vans of 257.2 each, the next van sits at 985.4 times vectorScale.
        var attachX = this.attachX
        for (van in vans) {
            attachX += van.attachX
        }
        newVan.x = attachX
        // Runs before addChild and before vans.add, so mirroring uses this train's direction and
        // the loop above counted only earlier vans.
        newVan.attached(this)
        container.addChild(newVan)
        vans.add(newVan)
    }

    override fun tick(timeDelta: Long) {
        super.tick(timeDelta)
        tickMotion(timeDelta)
    }

    private fun tickMotion(timeDelta: Long) {
        // For example, xSpeed 0.05 over 20 ms moves 1 unit.
        val screenXDelta = xSpeed * timeDelta
        screenX = screenX + screenXDelta * directionSign
    }

    protected fun tickWheelRotation(wheel: DisplayObjectContainer, deltaX: Float) {

        val wheelRotationDelta = deltaX * myDxToAngleFactor
        var rotatedPart = wheel.getChildByName("rotatedPart")
        // When a wheel has no "rotatedPart" child, the whole wheel is rotated.
        if (rotatedPart == null) rotatedPart = wheel
        rotatedPart.rotation = rotatedPart.rotation + wheelRotationDelta
    }

    override fun doAdded() {
        super.doAdded()
        // Fails if landscapeView is null. This subscription is paired with the removal in
        // doRemoved, and the call below applies the current light at once.
        checkNotNull(landscapeView).stageModel.onChange.add(onStageModelChange)
        updateLight()
    }

    override fun doRemoved() {
        checkNotNull(landscapeView).stageModel.onChange.remove(onStageModelChange)
        super.doRemoved()
    }

    protected fun updateLight() {
        val landscapeView: LandscapeView = checkNotNull(this.landscapeView)
        val transform = content.requestColorTransform()
        // Converts depth to metres; for example, worldZ 300 at 10 pixels per metre gives 30.
        val distance = this.worldZ / landscapeView.pixelsPerMeter
        landscapeView.stageModel.findColorTransform(transform, distance)
        content.applyColorTransform()
    }
}
