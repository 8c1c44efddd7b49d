/*
 * Tints a static landscape object for its distance and material. In winter it either switches the
 * whole tint to snow or shows a separate snow child. doAttach applies interactivity and the first
 * update, and later stage model changes redo the update only when everything or the light changed.
 */
package yo.lib.gl.stage.landscape.parts

import rs.lib.display.DisplayObject
import rs.lib.display.DisplayObjectContainer
import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.stage.model.YoStageModelDelta
import yo.lib.model.location.climate.SeasonMap

public open class StaticObjectPart(path:String, myDistance:Float) : LandscapePart(path){
    @JvmField
    public var interactive:Boolean = false
    @JvmField
    public var snowInWinter = false
    public var snowAlways = false
    public var material = "ground"

    init {
        distance = myDistance
    }

    override fun doAttach() {
        // A part without a display object is skipped entirely.
        val dob = this.dob ?: return
        if(dob is DisplayObjectContainer){
            dob.setInteractive(interactive)
        }
        doUpdate()
    }

    override fun doStageModelChange(delta: YoStageModelDelta) {
        if (delta.all || delta.light){
            doUpdate()
        }
    }

    protected open fun doUpdate() {
        // The chosen material matters only when no snow child exists; otherwise the snow child
        // carries the snow look.
        var colorTransformMaterial:String = material
        if(snowAlways){
            colorTransformMaterial = "snow"
        } else {
            if(snowInWinter){
                var day = stageModel.day
                val isWinter = day.seasonId == SeasonMap.SEASON_WINTER
                if(isWinter){
                    colorTransformMaterial = "snow"
                }
            }

        }

        val contentContainer = this.contentContainer
        var snow = contentContainer.getChildByName("snow_mc") as DisplayObject?
        if(snow == null) snow = contentContainer.getChildByName("snow")
        // With no snow child the whole object is tinted in one pass. It uses snow as the material
        // when snowAlways is set, or when snowInWinter is set and the season is winter.
        if(snow == null){
            val dob = this.dob ?: throw IllegalStateException("Required value was null.")
            val ct = dob.requestColorTransform()
            stageModel.findColorTransform(ct, myDistance, colorTransformMaterial);
            dob.applyColorTransform()
            return
        }
        var body = contentContainer.getChildByName("body_mc") as DisplayObject?
        if(body == null) body = contentContainer.getChildByName("body") as DisplayObject
        var day = stageModel.day
        val isWinter = day.seasonId == SeasonMap.SEASON_WINTER
        // The snow child is shown in winter, and always when snowAlways is set.
        snow.isVisible = snowAlways || isWinter
        if(snowAlways || isWinter){
            setDistanceColorTransform(snow, myDistance, "snow")
            setDistanceColorTransform(body, myDistance)
            return
        }
        setDistanceColorTransform(body, myDistance)
    }

    override fun doDetach()
    {

    }
}
