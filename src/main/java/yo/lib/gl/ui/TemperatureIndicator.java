/*
 * A UI component that shows the current temperature from a MomentModel, together with an optional
 * expand mark. While on stage it listens for style scheme, moment model and unit system changes.
 * Model and unit changes re-run update, which sets the text and colour and then invalidates
 * layout. Scheme changes only recolour. doLayout centres the text and puts the mark in the
 * bottom-left corner. A lazily created timer pulses the mark's alpha while the expand hint is
 * visible.
 */
package yo.lib.gl.ui;

import rs.lib.core.BuildFlags;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.gl.display.font.FontStyle;
import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.core.time.Timer;
import rs.lib.core.ui.style.Style;
import rs.lib.core.event.Signal;
import rs.lib.event.TimerEvent;
import rs.lib.event.DeltaEvent;
import rs.lib.gl.ui.GlComponent;
import rs.lib.gl.box.DisplayUtil;
import rs.lib.display.Bitmap;
import rs.lib.ui.text.TextField;
import rs.lib.unit.Units;

import yo.lib.gl.YoGlLibrary;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.weather.WeatherUtil;

public class TemperatureIndicator extends GlComponent {
	public FontStyle fontStyle;
	private MomentModel myMomentModel;
	private TextField myTxt;
	private Timer myHighlightTimer;
	public Signal onExpandableChange;
	private DisplayObjectContainer myTransparentSkin;
	private DisplayObject myExpandMark;
	private boolean myIsExpandable;
	private boolean myIsTransparent;
	private boolean myIsExpandHintVisible;
	private int myHighlightPeriod;
	
	public TemperatureIndicator(MomentModel currentWeather) {
		super(null);
		onExpandableChange = new Signal();
		myIsExpandable = false;
		myIsTransparent = false;
		// Length in milliseconds of one full alpha pulse of the expand mark in tickHighlight.
		myHighlightPeriod = 1500;
		myMomentModel = currentWeather;
		name = "TemperatureIndicator";
	}
	
	@Override
	protected void doDispose() {
		super.doDispose();
		if(myHighlightTimer != null) {
			myHighlightTimer.dispose();
			myHighlightTimer = null;
		}
	}
	
	@Override
	protected void doInit() {
		myTxt = new TextField(fontStyle);
		addChild(myTxt);
		myExpandMark = new Bitmap(YoGlLibrary.getThreadInstance().uiAtlas.getTexture("expand-mark"));
		myExpandMark.setColor(16777215);
		myExpandMark.setVisible(false);
		addChild(myExpandMark);
		if(BuildFlags.debug) {
		}
	}
	
	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		// Listeners are attached only while on stage and removed in doStageRemoved, so an
		// indicator that is off stage does not react to changes.
		getStage().getStyle().getOnSchemeChange().add(onSchemeChange);
		myMomentModel.onChange.add(onMomentModelChange);
		Units.getInstance().onChange.add(onUnitSystemChange);
		// The text is refreshed on stage entry, because changes made while off stage were not
		// heard.
		update();
	}
	
	@Override
	protected void doStageRemoved() {
		super.doStageRemoved();
		getStage().getStyle().getOnSchemeChange().remove(onSchemeChange);
		myMomentModel.onChange.remove(onMomentModelChange);
		Units.getInstance().onChange.remove(onUnitSystemChange);
	}
	
	public void setTransparent(boolean value) {
		if(myIsTransparent == value) {
			return;
		} else {
			myIsTransparent = value;
			invalidateSkin();
			return;
		}
	}
	
	private EventListener<Event> onMomentModelChange = event -> {
        MomentModelDelta delta = (MomentModelDelta) ((DeltaEvent)event).delta;
        // Only deltas that touch the weather, or the whole model, change the shown temperature.
        if(delta.all || delta.weather) {
        	update();
        	return;
        }
	};
	
	private void update() {
		String s = WeatherUtil.formatTemperature(myMomentModel.weather, false);
		myTxt.setText(s);
		updateColor();
		if(myExpandMark != null)
			myExpandMark.setVisible(myIsExpandable);
		invalidate();
		return;
	}
	
	@Override
	protected void doLayout() {
		if(getStage() == null)
			return;
		// A pending skin change is applied before the skin is sized at the end of layout.
		if(myIsInvalidSkin)
			updateSkin();
		// The text is centred and snapped down to whole pixels. With a width of 100 and a text
		// width of 37 this gives floor(50 - 18.5) = 31.
		myTxt.setX((float)Math.floor(getWidth() / 2.0f - myTxt.getTextWidth() / 2.0f));
		myTxt.setY((float)Math.floor(getHeight() / 2.0f - myTxt.getTextHeight() / 2.0f));
		float d = getStage().getStyle().getScale();
		myExpandMark.setX((int) (4.0f * d));
		// The mark sits 4 scaled units from the left and bottom edges. At scale 2 it is 8 px in
		// from each.
		myExpandMark.setY((int) ((actualHeight - DisplayUtil.INSTANCE.getHeight(myExpandMark)) - 4.0f * d));
		DisplayUtil.INSTANCE.setSize(mySkin, actualWidth, actualHeight);
	}
	
	private EventListener<Event> onUnitSystemChange = event -> {
        // The update is queued on the component's thread controller rather than run inside the
        // unit listener.
        getThreadController().queueEvent(() -> {
            update();
            return null;
        });
	};
	
	private EventListener<Event> onSchemeChange = event -> {
        updateColor();
	};
	
	private void updateColor() {
		Style style = getStage().getStyle();
		int color = style.getInt("color");
		float alpha = style.getFloat("alpha");
		myTxt.setColor(color);
		myTxt.setAlpha(alpha);
		myExpandMark.setColor(0xffffff);
		// While the hint is visible the highlight timer sets the mark's alpha, so the style alpha
		// is not applied to it.
		if(!myIsExpandHintVisible)
			myExpandMark.setAlpha(alpha);
	}
	
	public void setExpandable(boolean value) {
		if(myIsExpandable == value)
			return;
		myIsExpandable = value;
		if(myExpandMark != null)
			myExpandMark.setVisible(value);
		invalidateSkin();
		onExpandableChange.dispatch(null);
	}
	
	public boolean isExpandable() {
		return myIsExpandable;
	}
	
	@Override
	protected DisplayObject doPickSkin() {
		DisplayObject obj = myDefaultSkin;
		// The transparent flag picks which skin is shown. setTransparent and setTransparentSkin
		// both invalidate the skin so that it is picked again.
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
	
	public void setExpandHintVisible(boolean value) {
		
		if(myIsExpandHintVisible == value)
			return;
		
		myIsExpandHintVisible = value;
		if(myHighlightTimer == null) {
			// The timer is created on the first change and then reused; it ticks every 16 ms.
			myHighlightTimer = new Timer(16);
			myHighlightTimer.getSignal().add(tickHighlight);
		}
		if(value) {
			myHighlightTimer.start();
		} else {
			// Stopping the hint restores the style alpha on the mark, but only when there is a
			// stage to read the style from.
			myHighlightTimer.stop();
			if(getStage() != null)
				updateColor();
		}
	}
	
	private EventListener<Event> tickHighlight = new EventListener<Event>() {
        
        @Override
        public void onEvent(Event event) {
            TimerEvent timerEvent = (TimerEvent) event;
            DisplayObject expandMark;
            if(!myIsExpandHintVisible || (expandMark = myExpandMark) == null) {
                return;
            }
            // pulses the mark's alpha between 1 and 0 and back once per period
            float alpha = Math.abs((float)(myHighlightTimer.getTime() % myHighlightPeriod) / myHighlightPeriod - 0.5f) * 2f * 1f;
            myExpandMark.setAlpha(alpha);

        }
    };

	public TextField getTxt() {
		return myTxt;
	}
}
