/*
 * Serves as the base for train cars. attached() records the owning train and mirrors every
 * descendant whose scaleX is 0 so that it faces the travel direction. While on stage, a van
 * follows light changes in the stage model and tints its content by distance, in the same way as
 * Train.
 */
package yo.lib.gl.town.train

import rs.lib.event.DeltaEvent
import rs.lib.core.event.Event
import rs.lib.core.event.EventListener
import rs.lib.display.DisplayObject
import rs.lib.display.DisplayObjectContainer
import yo.lib.gl.stage.landscape.LandscapeActor
import yo.lib.gl.stage.landscape.LandscapeView
import yo.lib.gl.stage.model.YoStageModelDelta

open class Van(landscapeView: LandscapeView, dob: DisplayObject) : LandscapeActor(landscapeView, dob) {

    /**
     * The distance from this van to the next one; subclasses set it.
     */
    var attachX: Float = 0f

    /**
     * Reading this before attached() throws an error, so the assignment must come before
     * deepMirror.
     */
    lateinit var train: Train

    private val onStageModelChange = EventListener<Event> { e: Event? ->
        val delta = (e as DeltaEvent).delta as YoStageModelDelta
        if (delta.all || delta.light) {
            updateLight()
        }
    }

    fun attached(train: Train) {
        this.train = train
        deepMirror(container)
    }

    /**
     * Walks the whole subtree depth first, including nested containers.
     */
    private fun deepMirror(parent: DisplayObjectContainer) {
        for (child in parent.getChildren()) {
            // Only children marked with 0 change: direction 1 gives -1 and direction -1 gives 1.
            // Any other scale is left as it is.
            if (child.scaleX == 0f) child.scaleX = -train.directionSign.toFloat()
            if (child is DisplayObjectContainer) {
                deepMirror(child)
            }
        }
    }

    override fun doAdded() {
        super.doAdded()
        // Needs landscapeView to be non-null. The listener is added here and removed in doRemoved.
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
        // Distance in metres is worldZ divided by pixelsPerMeter.
        val distance = this.worldZ / landscapeView.pixelsPerMeter
        landscapeView.stageModel.findColorTransform(transform, distance)
        content.applyColorTransform()
    }
}
