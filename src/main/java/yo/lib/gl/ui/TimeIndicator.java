/*
 * A component that wraps a TimeLabel built from a Moment and sets its own width from the time
 * format and the stage scale. While on stage it listens for time format changes and resizes when
 * the format changes. Like the temperature indicator, it shows a transparent skin in place of the
 * default one when the transparent flag is set.
 */
package yo.lib.gl.ui;

import rs.lib.Config;
import rs.lib.TimeSystem;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.gl.ui.GlComponent;
import rs.lib.time.Moment;

public class TimeIndicator extends GlComponent {
    /**
     * Resizes only; the listener is registered in doStageAdded, where a stage exists for
     * updateSize to read the scale from.
     */
    private EventListener<Event> onTimeFormatChange = event -> updateSize();
	private DisplayObjectContainer myTransparentSkin;
	private boolean myIsTransparent;

	public TimeIndicator(Moment moment) {
		super(new TimeLabel(moment));
		myIsTransparent = false;
		name = "timeIndicator";
	}
	
	public void setTransparent(boolean value) {
		
		if(myIsTransparent == value)
			return;
		
		myIsTransparent = value;
		invalidateSkin();
	}
	
	@Override
    protected void doStageAdded() {
    	super.doStageAdded();
		TimeSystem.getInstance().onFormatChange.add(onTimeFormatChange);
		updateSize();
    }
    
	@Override
    protected void doStageRemoved() {
    	// Unsubscribes before the base class removes the stage.
    	TimeSystem.getInstance().onFormatChange.remove(onTimeFormatChange);
		super.doStageRemoved();
    }
	
	@Override
	protected DisplayObject doPickSkin() {
		DisplayObject obj = myDefaultSkin;
		if(myIsTransparent)
			obj = myTransparentSkin;
		return obj;
	}
	
	public void setTransparentSkin(DisplayObjectContainer value) {
		if(myTransparentSkin == value) {
			return;
		} else {
			myTransparentSkin = value;
			invalidateSkin();
			return;
		}
	}
	
	public TimeLabel getTimeLabel() {
		// The content is the TimeLabel passed to the base constructor.
		return (TimeLabel) getContent();
	}
	
	private void updateSize() {
		float d = getStage().getStyle().getScale();
		float w = 100.0f * d;
		// 12-hour time gets 20 extra scaled units. At scale 2 the width is 200 + 40 = 240, and off
		// touch devices it becomes 360.
		if(!TimeSystem.getInstance().getTimeFormat().is24Hour()) {
			w += d * 20.0f;
		}
		if(!Config.isTouch) {
			w *= Config.isLarge ? 1.5f : 1.5f;
		}
		setSize((int)w, Float.NaN);
	}

}
