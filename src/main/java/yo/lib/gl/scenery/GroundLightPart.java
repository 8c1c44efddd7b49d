/*
 * Tints a ground body for distance 200 and shows its light layer only when it is dark for humans,
 * coloring that layer as light. The update runs on attach and on any full or light change of the
 * stage model.
 */
package yo.lib.gl.scenery;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class GroundLightPart extends LandscapePart {

	public GroundLightPart(String name) {
		super(name);
	}

	@Override
	protected void doAttach() {
		this.updateGround();
	}

	@Override
	protected void doDetach() {
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light){
			this.updateGround();
		}
	}
	
	private void updateGround(){
		boolean dark = this.stageModel.light.isDarkForHuman();
		DisplayObjectContainer content = this.getContentContainer();
		DisplayObject body = content.getChildByName("body_mc");
		DisplayObject light = content.getChildByName("light_mc");
		
		float distance = 200;
		
		this.setDistanceColorTransform(body, distance, "ground");
		
		// Visibility follows darkness directly, and coloring is skipped while the light is hidden.
		light.setVisible(dark);
		if (dark){
			this.setDistanceColorTransform(light, distance, "light");
		}
	}

}
