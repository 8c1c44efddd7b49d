/*
 * Animates seven palm trees with wind and tints them for the stage light. On attach it builds a
 * PalmTree for each child palm1_mc to palm7_mc and connects a DynamicWindModel to the stage model.
 * Each wind model change event pushes a force to every palm sprite and the 2D wind speed to every
 * leaf sway. The play state is mirrored to the palms and the wind model, and detach unhooks the
 * wind, resets each palm and empties the array.
 */
package yo.lib.gl.scenery;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.color.ColorTransformProvider;
import rs.lib.gl.animation.AnimatedSprite;
import rs.lib.gl.box.DisplayUtil;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.stage.util.DynamicWindModel;

public class PalmWindPart extends LandscapePart {
	private PalmTree[] palms;
	private DynamicWindModel windModel;
	private EventListener<Event> windListener = (event) -> {
		this.onWindUpdate(event);
	};
	
	public PalmWindPart(){
		this.windModel = new DynamicWindModel();
		// The array stays empty until attach, so doPlay and updatePalms loop over nothing before
		// then.
		this.palms = new PalmTree[0];
	}

	@Override
	protected void doDispose() {
		this.windModel.dispose();
		this.windModel = null;
	}

	@Override
	protected void doAttach() {
		this.windModel.setStageModel(this.stageModel);
		this.windModel.onChange.add(this.windListener);
		this.windModel.setPlay(this.isPlay());
		this.palms = new PalmTree[7];
		for (int i = 0; i < this.palms.length; i++){
			String name = "palm" + (i + 1) + "_mc";
			DisplayObject palmContainer = this.getContentContainer().getChildByName(name);
			PalmTree palm = new PalmTree((DisplayObjectContainer)palmContainer);
			palm.getSprite().setPlaying(this.isPlay());
			palm.getLeafSway().setPlaying(this.isPlay());
			this.palms[i] = palm;
		}
		this.updateColors();
	}

	@Override
	protected void doDetach() {
		this.windModel.setStageModel(null);
		this.windModel.onChange.remove(this.windListener);
		for (int i = 0; i < this.palms.length; i++){
			PalmTree palm = this.palms[i];
			palm.update();
		}
		// Emptying the array means later doPlay calls touch no old palms.
		this.palms = new PalmTree[0];
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light){
			this.updateColors();
		}
	}

	@Override
	protected void doPlay(boolean flag) {
		for (int i = 0; i < this.palms.length; i++){
			PalmTree palm = this.palms[i];
			palm.getSprite().setPlaying(flag);
			palm.getLeafSway().setPlaying(flag);
		}
		this.windModel.setPlay(flag);
	}
	
	private void onWindUpdate (Event e) {
		this.updateWind();
	}
	
	private void updateColors () {
		float[] rgba = ColorTransformProvider.shared.get().createColorTransform();
		this.stageModel.findColorTransform(rgba, 200f);
		DisplayObjectContainer content = this.getContentContainer();
		// Colors are applied to the content children by name, apart from the palms array, so they
		// update even when no PalmTree exists.
		int count = 7;
		for (int i = 0; i < count; i++){
			DisplayObject palm = content.getChildByName("palm" + (1 + i) + "_mc");
			DisplayUtil.applyColorTransform(palm, rgba);
		}
	}
	
	private void updateWind () {
		this.updatePalms();
	}
	
	private void updatePalms () {
		for (int i = 0; i < this.palms.length; i++){
			PalmTree palm = this.palms[i];
			this.applyWindToPalm(palm.getSprite());
			palm.getLeafSway().setWindSpeed(this.stageModel.getWindSpeed2d());
		}
	}
	
	private void applyWindToPalm(AnimatedSprite sprite){
		float speed = this.windModel.getSpeed();
		// A NaN speed leaves the previous force in place.
		if (Float.isNaN(speed)) return;
		float k = (float)(1.5 + Math.random() * 0.2f);
		// The force is k times |speed|^1.2 with the sign of speed: speed -5 gives 5^1.2 ≈ 6.90,
		// and with k = 1.6 the force is about -11.04.
		double s = Math.pow(Math.abs(speed), 1.2f);
		float f = (float)(k * s);
		if (speed < 0) f *= -1;
		sprite.setForce(f);
	}

}
