/*
 * Shows or hides a light layer on a landscape part based on darkness and a daily sleep and wake
 * schedule, and can also host a garland child. On attach, a MomentTimer over the stage moment gets
 * sleep and wake triggers. Its events, like the relevant stage model changes, lead to updateLight,
 * and stage changes also recolor the body through updateBody. The timer is created in doAttach and
 * disposed in doDetach, so updates expect the part to be attached.
 */
package yo.lib.gl.scenery;

import java.util.ArrayList;

import rs.lib.display.DisplayObject;
import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.time.Time;
import rs.lib.time.MomentTimer;
import rs.lib.time.TimeTrigger;
import rs.lib.util.GeneralUtil;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class GarlandLightPart extends LandscapePart {
	private GarlandSettings settings;
	private MomentTimer timer;
	private GarlandPart garland;
	private EventListener<Event> listener = (event) -> {
		this.onTimeEvent(event);
	};
	
	public GarlandLightPart(String name, GarlandSettings settings){
		super(name);
		this.settings = settings;
		// The garland child exists only when the settings ask for it, and it is added once at
		// construction.
		if (settings.hasGarland){
			this.garland = new GarlandPart("garland_mc");
			this.add(this.garland);
		}
	}
	
	@Override
	protected void doPlay(boolean flag) {
	}

	@Override
	protected void doAttach() {
		// A new timer is made on each attach. The listener field is reused, so the remove in
		// doDetach matches this add.
		this.timer = new MomentTimer(this.stageModel.moment);
		this.timer.observable.add(this.listener);
		ArrayList<TimeTrigger> triggers = new ArrayList<TimeTrigger>();
		triggers.add(new TimeTrigger(this.settings.sleepTime, "sleep"));
		triggers.add(new TimeTrigger(this.settings.wakeTime, "wake"));
		
		this.timer.setTriggers(triggers);
		
		this.updateBody();
	}

	@Override
	protected void doDetach() {
		this.timer.observable.remove(this.listener);
		this.timer.dispose();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		// Besides full and light changes, an astro change in the moment delta also refreshes the
		// body and the light.
		if (delta.all || delta.light || (delta.momentModelDelta != null && delta.momentModelDelta.astro)){
			this.updateBody();
		}
	}
	
	private void onTimeEvent(Event e){
		this.updateLight();
	}
	
	private void updateBody(){
		DisplayObject body = this.getContentContainer().getChildByName("body_mc");
		float distance = 200;
		this.setDistanceColorTransform(body, distance);
		this.updateLight();
	}
	
	private void updateLight(){
		DisplayObject light = this.getContentContainer().getChildByName("light_mc");
		if (light == null) return;
		boolean dark = this.stageModel.light.isDarkForHuman();
		// Only a current trigger named wake counts; a null name gives false instead of throwing.
		boolean wake = GeneralUtil.equalsNullSafe((Object)this.timer.getTriggerName(), (Object)"wake");
		boolean visible = (dark && wake);
		// For a tower, the weekday check is applied on top of darkness and the wake trigger.
		if ("tower".equals(this.settings.type)){
			// towers are lit only on week days 7 and 1
			int dow = Time.dayOfWeekOf(this.stageModel.moment.getLocalTime());
			visible =  visible && (dow == 7 || dow == 1);
		}
		light.setVisible(visible);
		// A hidden light is not recolored, so its color is refreshed only while it is visible.
		if (!visible) return;

		float distance = 200;
		this.setDistanceColorTransform(light, distance, "light");
	}

}
