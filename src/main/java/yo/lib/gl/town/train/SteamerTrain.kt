/*
 * Drives a steam locomotive whose engine is a DragonBones armature and whose three wheels are
 * named sprites. The constructor inserts the armature display into the loco container and sets the
 * wheel radius and the first van's offset. Each tick scales the animation speed to the train's
 * speed and advances the animation only while isPlay is true. It then turns the wheels by the
 * distance covered and lets Train.tick move the train.
 */
package yo.lib.gl.town.train

import dragonBones.Armature
import rs.lib.display.DisplayObject
import rs.lib.display.DisplayObjectContainer
import yo.lib.gl.stage.landscape.LandscapeView

class SteamerTrain(
    landscapeView: LandscapeView,
    locoContainer: DisplayObjectContainer,
    engineArmature: Armature
) : Train(landscapeView, locoContainer) {
    var engineArmature: Armature = engineArmature
    private var wheel1: DisplayObjectContainer
    private var wheel2: DisplayObjectContainer
    private var wheel3: DisplayObjectContainer

    init {

        engineArmature.animation.gotoAndPlay("default")
        this.engineArmature.animation.timeScale = 1.0f
        val display = this.engineArmature.display as DisplayObject
        display.x = -25.8f * vectorScale
        display.y = -157.35f * vectorScale
        // An index of size - 1 places the display just below the current top child. With an empty
        // container the index would be -1.
        locoContainer.addChildAt(display, locoContainer.children.size - 1) // add second from top

        // Setting wheelRadius makes Train store 1 / radius, which tickWheelRotation uses for every
        // wheel.
        wheelRadius = 18.725f * vectorScale

        // Each wheel must exist by name, or the cast fails.
        wheel1 = locoContainer.getChildByName("wheel1") as DisplayObjectContainer
        wheel2 = locoContainer.getChildByName("wheel2") as DisplayObjectContainer
        wheel3 = locoContainer.getChildByName("wheel3") as DisplayObjectContainer
        attachX = 471f * vectorScale
    }

    override fun tick(timeDelta: Long) {
        // Sets the animation speed relative to a speed of 0.05. For example, xSpeed 0.05 gives 1.0
        // and xSpeed 0.1 gives 2.0.
        engineArmature.animation.timeScale = xSpeed / 0.05f
        // Converts milliseconds to seconds, so 16 ms becomes 0.016.
        val deltaTime: Float = timeDelta / 1000f
        if (isPlay) {
            engineArmature.advanceTime(deltaTime)
        }

        // Uses the same signed distance that tickMotion adds to screenX, so the wheels roll with
        // the motion.
        val wheelDeltaX: Float = xSpeed * timeDelta * directionSign
        tickWheelRotation(wheel1, wheelDeltaX)
        tickWheelRotation(wheel2, wheelDeltaX)
        tickWheelRotation(wheel3, wheelDeltaX)

        super.tick(timeDelta)
    }
}
