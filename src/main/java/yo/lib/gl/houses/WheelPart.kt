/*
 * Turns the "wheel" sprite at a speed driven by the 2D wind and tints it for its distance, while a
 * child StaticObjectPart draws the "base". doAttach adds the tick listener and looks up myWheel,
 * which the listener and the color method then use, and doDetach removes the listener.
 */
package yo.lib.gl.houses

import rs.lib.mp.color.ColorTransforms
import rs.lib.core.event.Event
import rs.lib.core.event.EventListener
import rs.lib.gl.box.DisplayUtil
import rs.lib.pixi.Sprite
import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.stage.landscape.parts.StaticObjectPart
import yo.lib.gl.stage.model.YoStageModelDelta

public class WheelPart(path:String, myDistance:Float) : LandscapePart(path) {
    private var wheelSpeed = 0f
    private val colorTransform = ColorTransforms.create()
    private lateinit var myWheel:Sprite

    private val tickListener = object : EventListener<Event> {
        override fun onEvent(p:Event?) {
            onTick(p as Event)
        }

        public fun onTick(e:Event) {
            // Each step adds wheelSpeed times the elapsed seconds, so 16 ms at 0.157 adds about
            // 0.0025.
            var t = (stageModel.ticker.deltaMs)/1000f
            var da = (wheelSpeed)*t
            myWheel.rotation = myWheel.rotation + da
        }
    }

    init {
        this.myDistance = myDistance
        add(StaticObjectPart("base", myDistance))
    }

    override fun doAttach() {
        stageModel.ticker.onTick.add(tickListener)
        myWheel = contentContainer.getChildByName("wheel") as Sprite
        updateWindSpeed()
    }

    override fun doDetach() {
        stageModel.ticker.onTick.remove(tickListener)
    }

    override fun doStageModelChange(delta: YoStageModelDelta) {
        if(delta.all || delta.weather){
            updateWindSpeed()
            // updateWindSpeed already reapplies the tint, so a light change in the same delta
            // needs nothing more.
            return
        }

        if(delta.light) {
            applyColorTransform()
        }
    }

    public fun updateWindSpeed() {
        var windSpeed = stageModel.getWindSpeed2d()

        // Rotation speed grows with the square of the wind speed and follows its sign
        var speedSquare = windSpeed*windSpeed
        // Multiplying by π/180: wind 3 gives 9·π/180 ≈ 0.157 per second, and wind −3 gives −0.157
        // after the sign flip below.
        wheelSpeed = (speedSquare*Math.PI/180).toFloat()
        if(windSpeed < 0){
            wheelSpeed = -wheelSpeed
        }
        applyColorTransform()
    }

    public fun applyColorTransform() {
        stageModel.findColorTransform(colorTransform, myDistance)
        DisplayUtil.applyColorTransform(myWheel, colorTransform)
    }

}
