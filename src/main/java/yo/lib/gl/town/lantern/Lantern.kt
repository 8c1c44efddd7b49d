/*
 * Builds a lantern from the named children of its content container: one "body" sprite and two
 * lamps. On attach it creates a LanternLamp for each lamp container, gives the egg to the right
 * lamp only, sets the sticks' wind force from the parent, and applies colour. Colour is applied
 * again whenever a stage model delta reports all, day or light changes. Wind force is applied
 * again only when the parent Lanterns calls onWindSpeedChange. The parent must be a Lanterns,
 * because both getHost and updateSticksForce cast to it.
 */
package yo.lib.gl.town.lantern

import rs.lib.mp.color.ColorTransforms
import rs.lib.display.DisplayObject
import rs.lib.display.DisplayObjectContainer
import rs.lib.pixi.Sprite
import yo.lib.gl.effects.eggHunt.Egg
import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.stage.model.YoStageModelDelta

class Lantern(myDistance: Float, path: String) : LandscapePart(path) {
    @JvmField
    var egg: Egg? = null

    private lateinit var myBody: Sprite
    private lateinit var myLeftLamp: LanternLamp
    private lateinit var myRightLamp: LanternLamp
    private val ct = ColorTransforms.create()
    private val airCt = ColorTransforms.create()

    fun getHost(): Lanterns {
        return parent as Lanterns
    }

    init {
        this.myDistance = myDistance
    }

    override fun doAttach() {
        val container = contentContainer ?: throw IllegalStateException("Required value was null.")
        container.isInteractive = false
        // Horizontal offset of the lamps, for example vectorScale 1 places them at -30 and 30.
        val d = 30 * vectorScale
        val leftLampContainer = container.getChildByName("leftLamp") as DisplayObjectContainer
        val rightLampContainer = container.getChildByName("rightLamp") as DisplayObjectContainer
        myLeftLamp = LanternLamp(this, leftLampContainer, -d)
        myRightLamp = LanternLamp(this, rightLampContainer, d)
        myBody = container.getChildByName("body") as Sprite
        myBody.isInteractive = false
        // Only the right lamp gets the egg, and a null egg is passed through as is.
        myRightLamp.setEgg(egg)
        updateSticksForce()
        update()
    }

    override fun doDetach() {
        myLeftLamp.dispose()
        myRightLamp.dispose()
    }

    override fun doStageModelChange(delta: YoStageModelDelta) {
        if (delta.all || delta.day || delta.light) {
            update()
        }
    }

    private fun update() {
        val container = contentContainer ?: throw IllegalStateException("Required value was null.")
        val content = container.getChildByName("body") as DisplayObject
        // Both transforms are created once and passed to the stage model on every update at
        // distance 225; airCt uses the "light" variant.
        stageModel.findColorTransform(ct, 225f)
        stageModel.findColorTransform(airCt, 225f, "light")
        // The body gets ct, while each lamp receives both transforms.
        content.colorTransform = ct
        myLeftLamp.update(ct, airCt)
        myRightLamp.update(ct, airCt)
    }

    private fun updateSticksForce() {
        // The parent's force is negated, for example a lanternWindForce of 2 gives both sticks a
        // force of -2.
        var wx = -(parent as Lanterns).lanternWindForce
        myLeftLamp.stick.setForce(wx)
        myRightLamp.stick.setForce(wx)
    }

    /**
     * Called by Lanterns after it recomputes lanternWindForce.
     */
    fun onWindSpeedChange() {
        updateSticksForce()
    }

}
