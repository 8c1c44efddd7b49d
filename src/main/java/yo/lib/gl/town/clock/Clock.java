/*
 * Drives the hands of a town clock drawn in a display container. It finds the hour and minute hand
 * children by name, wraps each in a ClockHandle, and sends an "openAlarmClock" host event when the
 * container is tapped. Live mode is on only while the stage moment is live and the clock is
 * playing. In live mode a one-second Timer feeds the moment time to the handles, which are told
 * only when the minute count changes. Moment changes and setPlay both recheck live mode, and
 * dispose removes the subscriptions made in the constructor and in live mode.
 */
package yo.lib.gl.town.clock;

import java.util.ArrayList;

import rs.lib.core.BuildFlags;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.core.time.Timer;
import rs.lib.gl.box.TapListener;
import rs.lib.display.PointerEvent;
import rs.lib.time.Moment;
import rs.lib.time.Ticker;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeHostEvent;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.sound.town.TownClockSoundController;

public class Clock {
	private Landscape myLandscape;
	private Timer myLiveTimer;
	private Moment myMoment;
	private Ticker myTicker;
	private TownClockSoundController mySoundController;

	/**
	 * Any moment change can switch live mode on or off, so each one rechecks it.
	 */
	private EventListener onMomentChange = (EventListener<Event>) event -> validateLiveMode();

	/**
	 * Subscribed to the timer only while in live mode, so it runs once per second there.
	 */
	private EventListener onLiveSecond = (EventListener<Event>) event ->
		reflectLiveTime(getMoment().getMillis());
	
	private TapListener.TapHandler onTap = new TapListener.TapHandler() {
		@Override
		public void handle (PointerEvent touch) {
			YoStageModel m = myLandscape.getStageModel();
			// When the stage model's appRole is 4, a tap does nothing.
			if (m.appRole == 4) return;
			myLandscape.dispatchHostEvent(new LandscapeHostEvent("openAlarmClock"));
		}
	};
	private DisplayObjectContainer myContainer;
	private ArrayList<ClockHandle> myHandles = new ArrayList<>();
	private boolean myIsPlay = false;
	private boolean myIsLiveMode = false;
	private TapListener myTapListener = new TapListener();
	/**
	 * The minute count (milliseconds divided by 60000) last sent to the handles; it starts at 0.
	 */
	private long myLastLiveMinuteCount;


	
	public Clock (Landscape landscape, DisplayObjectContainer container) {
		myLandscape = landscape;
		YoStageModel m = landscape.getStageModel();
		myTicker = m.ticker;
		myMoment = m.moment;
		myContainer = container;
		// Ticks every 1000 ms while running; only validateLiveMode starts and stops it.
		myLiveTimer = new Timer((long)1000);
		myMoment.observable.add(onMomentChange);
		mySoundController = new TownClockSoundController(m.soundManager, m);
		myHandles.add(new ClockHandle(this, ClockHandle.TYPE_HOUR, container.getChildByName("hour_handle")));
		myHandles.add(new ClockHandle(this, ClockHandle.TYPE_MINUTE, container.getChildByName("minute_handle")));
		boolean secondClockHand = BuildFlags.secondClockHand;
		
		myContainer.setInteractive(true);
		myTapListener.attach(myContainer, this.onTap);

		// Live mode needs myIsPlay, which is false until setPlay(true), so the timer stays stopped
		// after this call.
		validateLiveMode();
	}
	
	public void dispose () {
		myTapListener.detach();
		myMoment.observable.remove(onMomentChange);
		int len = myHandles.size();
		ClockHandle v;
		for (int i = 0; i < len; i++) {
			v = myHandles.get(i);
			v.dispose();
		}
		myHandles = null;
		// The tick listener is added only when live mode turns on, so it is removed only in that
		// state.
		if (myIsLiveMode) {
			myLiveTimer.getTickSignal().remove(onLiveSecond);
			myLiveTimer.stop();
		}
		myLiveTimer = null;
		mySoundController.dispose();
		mySoundController = null;
	}
	
	public void update () {
		if (myIsLiveMode) reflectLiveTime(getMoment().getMillis());
	}
	
	private void validateLiveMode () {
		boolean v = myMoment.isLive() && myIsPlay;
		// Acting only on a change keeps the tick listener from being added twice.
		if (myIsLiveMode == v) return;
		myIsLiveMode = v;
		myLiveTimer.setRunning(v);
		if (v) {
			myLiveTimer.getTickSignal().add(onLiveSecond);
			// Updates the hands at once rather than waiting up to a second for the first tick.
			reflectLiveTime(getMoment().getMillis());
		}
		else {
			myLiveTimer.getTickSignal().remove(onLiveSecond);
		}
	}
	
	private void reflectLiveTime (long msec) {
		// Example: 125000 ms gives 2, and a later 170000 ms also gives 2, so that call is skipped;
		// 180000 ms gives 3 and reaches the handles.
		long minuteCount = (long)(msec/(double)60000);
		if (myLastLiveMinuteCount == minuteCount) return;
		myLastLiveMinuteCount = minuteCount;
		int len = myHandles.size();
		ClockHandle v;
		for (int i = 0; i < len; i++) {
			v = myHandles.get(i);
			v.liveSecond(msec);
		}		
	}

	public void setPlay (boolean play) {
		if (myIsPlay == play) return;
		// Sound follows the play state even when live mode stays the same.
		mySoundController.setPlay(play);
		myIsPlay = play;
		validateLiveMode();
	}

	public Moment getMoment () {
		return myMoment;
	}

	public Ticker getTicker () {
		return myTicker;
	}
	
	public TownClockSoundController getSoundController () {
		return mySoundController;
	}
	
}
