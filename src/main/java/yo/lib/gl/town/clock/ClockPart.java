/*
 * A landscape part that hosts a Clock on its content container. It creates the clock on attach,
 * disposes it on detach and forwards the play state. On stage model changes it refreshes the hands
 * and the color tint. At night the face gets the lit color transform, while the hands always get
 * the plain one.
 */
package yo.lib.gl.town.clock;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.gl.box.BoxBounds;
import rs.lib.render.ArrayPool;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class ClockPart extends LandscapePart {

	private Clock myClock;

	public ClockPart (String itemName, float posOffset) {
		super(itemName);
		myDistance = posOffset;
		
	}
	
	@Override
	protected void doAttach () {
		DisplayObjectContainer c = getContentContainer();
		// Sets a hit rectangle from the container's own bounds only when none exists yet.
		if (c.getHitRect() == null) {
			c.setHitRect(BoxBounds.createRect(c));
		}
		myClock = new Clock(myLandscape, c);
		// A new Clock is not playing, so the part's current play state is applied right after
		// creation.
		myClock.setPlay(isPlay());
		update();
	}
	
	@Override
	protected void doDetach () {
		myClock.dispose();
	}
	
	@Override
	protected void doPlay (boolean value) {
		myClock.setPlay(value);
	}
	
	@Override
	protected void doStageModelChange (YoStageModelDelta delta) {
		// Moment changes need both the hands and the tint updated; a light-only change just
		// retints.
		if (delta.all || delta.momentModelDelta != null) {
			update();
		}
		else if (delta.light){
			updateLight();
		}
	}
	
	private void update () {
		myClock.update();
		updateLight();
	}

	private void updateLight () {
		boolean isNight = stageModel.light.isDarkForHuman();
		DisplayObjectContainer c = getContentContainer();
		// Both arrays are used at once: ct holds the plain tint at myDistance and ctLit the tint
		// with the "light" option.
		float[] ct = ArrayPool.INSTANCE.get().take();	
		stageModel.findColorTransform(ct, myDistance);
		float[] ctLit = ArrayPool.INSTANCE.get().takeSecond();	
		stageModel.findColorTransform(ctLit, myDistance, "light");
		
		DisplayObject face = c.getChildByName("face");
		DisplayObject hourHandle = c.getChildByName("hour_handle");
		DisplayObject minuteHandle = c.getChildByName("minute_handle");
		
		
		face.setColorTransform(isNight ? ctLit : ct);
		hourHandle.setColorTransform(ct);
		minuteHandle.setColorTransform(ct);

	}

}
