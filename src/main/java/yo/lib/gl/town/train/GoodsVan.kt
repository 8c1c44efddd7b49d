/*
 * Builds a freight van's graphics from sprite-tree pieces. randomise() resolves the type and takes
 * either the open-container branch or the tank branch. The open-container branch adds a
 * "VanContainer" sprite to content, tints it brown and may add a coal or sand load. The tank
 * branch tints the existing trolley top grey, adds a "Tank" sprite and tints it by company.
 * randomise() should run before Train.attachVan, because attaching mirrors the sprites whose
 * scaleX was left at 0.
 */
package yo.lib.gl.town.train

import rs.lib.gl.sprite.SpriteTree
import rs.lib.mp.color.ColorTransforms
import rs.lib.display.DisplayObject
import rs.lib.display.DisplayObjectContainer
import yo.lib.gl.town.train.GoodsVanKt.*
import yo.lib.gl.stage.landscape.LandscapeView

class GoodsVan(spriteTree: SpriteTree, landscapeView: LandscapeView, dob: DisplayObject) : Van(landscapeView, dob) {
    /**
     * Only "coal" or "sand" adds a load; null or any other value leaves the container empty.
     */
    var openContainerLoad: String? = null
    var company: String? = null
    // 1 - open container, 2 - tank, 0 falls back to open container
    var type = TYPE_RANDOM

    val spriteTree: SpriteTree

    init {
        this.spriteTree = spriteTree

        // Train.attachVan adds this offset to place the next van behind this one.
        this.attachX = vectorScale * 257.2f
    }

    fun randomise() {
        // Uses a local copy, so the stored TYPE_RANDOM survives and each call resolves it again. A
        // type other than open container or tank adds nothing.
        var type = this.type
        if (type == TYPE_RANDOM) {
            type = TYPE_OPEN_CONTAINER
        }
        if (type == TYPE_OPEN_CONTAINER) {
            randomiseOpenContainer()
        } else if (type == TYPE_TANK) {
            randomiseTank()
        }
    }

    private fun randomiseOpenContainer() {
        // The cast fails if the key builds something that is not a container.
        val container = this.spriteTree.buildDobForKey("VanContainer") as DisplayObjectContainer
        container.x = CONTAINER_POINT.x
        container.y = CONTAINER_POINT.y
        val content = this.content as DisplayObjectContainer
        content.addChild(container)
        container.name = "container"

        // tint
        val body = container.getChildByName("body") as DisplayObject
        val transform = body.requestColorTransform()
        val tintColor = COLOR_BROWN
        ColorTransforms.tint(transform, tintColor)
        body.applyColorTransform()

        // A null load maps to "empty", which matches neither branch below.
        val load = if (this.openContainerLoad != null) this.openContainerLoad!! else "empty"
        if (load == "coal") {
            randomiseCoal()
        } else if (load == "sand") {
            randomiseSand()
        }
    }

    private fun randomiseCoal() {
        val coal = this.spriteTree.buildDobForKey("Coal") as DisplayObjectContainer
        coal.x = COAL_POINT.x
        coal.y = COAL_POINT.y
        // Index 0 puts the load beneath the other children of the actor's container, so later
        // parts draw over it.
        container.addChildAt(coal, 0)
        coal.name = "coal"
        // tint
        val tintColor = COLOR_COAL
        val transform = coal.requestColorTransform()
        ColorTransforms.tint(transform, tintColor)
        coal.applyColorTransform()
    }

    private fun randomiseSand() {
        val sand = this.spriteTree.buildDobForKey("Sand") as DisplayObject
        sand.x = SAND_POINT.x
        sand.y = SAND_POINT.y
        container.addChildAt(sand, 0)
        sand.name = "sand"
        // tint
        val tintColor = COLOR_SAND
        val transform = sand.requestColorTransform()
        ColorTransforms.tint(transform, tintColor)
        sand.applyColorTransform()
    }

    private fun randomiseTank() {
        // Expects the actor's container to already hold a child named "trolley"; if it is missing,
        // the cast fails.
        val trolley = container.getChildByName("trolley") as DisplayObjectContainer

        // tint trolley top
        var body: DisplayObject = trolley.getChildByName("top") as DisplayObject
        val transform = body.requestColorTransform()
        var tintColor = 0x555555
        ColorTransforms.tint(transform, tintColor)
        body.applyColorTransform()

        val tankContainer = this.spriteTree.buildDobForKey("Tank") as DisplayObjectContainer
        tankContainer.x = TANK_POINT.x
        tankContainer.y = TANK_POINT.y
        container.addChild(tankContainer)
        tankContainer.name = "tank"
        body = tankContainer.getChildByName("body") as DisplayObject
        var logoId: String? = null

        // Black is the default tint, and no logo is added; only company "well" gets a logo and its
        // own tint.
        tintColor = COLOR_BLACK
        if (company == "well") {
            logoId = "WellLogo"
            tintColor = COLOR_WELL
        }
        if (logoId != null) {
            val logo: DisplayObject = spriteTree.buildDobForKey(logoId)
            // Unlike the other anchor points, this one is multiplied by vectorScale.
            logo.x = TANK_CENTER_POINT.x * vectorScale
            logo.y = TANK_CENTER_POINT.y * vectorScale
            // A scaleX of 0 marks the logo for Van.deepMirror, which sets it to -directionSign on
            // attach; for example, direction 1 gives -1.
            logo.scaleX = 0f
            tankContainer.addChild(logo)
        }
        // tint
        ColorTransforms.tint(body.requestColorTransform(), tintColor)
        body.applyColorTransform()
    }
}
