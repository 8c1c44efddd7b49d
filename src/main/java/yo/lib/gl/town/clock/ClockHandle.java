/*
 * Rotates one clock hand to match a time in milliseconds. The hand value is hours of day, whole
 * minutes of the hour or whole seconds of the minute, and it is multiplied by 30 or 6 degrees and
 * converted to radians for setRotation. Moment changes and hour updates jump straight to the angle
 * through instantMotion. A new minute or second value on a live update is animated instead: the
 * hand sweeps one step over 200 ms, then wobbles with a decaying sine for 400 ms, driven by the
 * ticker's onTick signal.
 */
package yo.lib.gl.town.clock;

import java.util.HashMap;
import java.util.Map;

import rs.lib.Log;
import rs.lib.display.DisplayObject;
import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.time.Time;
import rs.lib.util.GeneralUtil;

public class ClockHandle {
	public static final String TYPE_SECOND = "seconds";
	public static final String TYPE_MINUTE = "minutes";
	public static final String TYPE_HOUR = "hours";
	private static final int MOTION_PERIOD = 200;
	private static final int MOTION_EASING_TIME = 400;
	private static final int MOTION_EASING_ITERATIONS = 4;
	private static final int MOTION_EASING_AMP = 2;
	
	private static final Map<String, Integer> DEGREES_IN_TYPE;
	static {
		DEGREES_IN_TYPE = new HashMap<>();
		DEGREES_IN_TYPE.put(TYPE_MINUTE, 6);
		DEGREES_IN_TYPE.put(TYPE_HOUR, 30);
		DEGREES_IN_TYPE.put(TYPE_SECOND, 6);
	}

	private Clock myHost;
	private DisplayObject myDob;
	private String myType;
	/**
	 * NaN until the first value is computed, so that first value is never treated as unchanged.
	 */
	private float myLastValue = Float.NaN;

	private long myMotionStart;

	/**
	 * True while tick is subscribed to the ticker; each place that clears it also removes tick.
	 */
	private boolean myIsMotionRunning = false;
	
	public ClockHandle (Clock host, String type, DisplayObject dob) {
		myHost = host;
		myType = type;
		myDob = dob;
		myHost.getMoment().observable.add(onMomentChange);
		instantMotion(myHost.getMoment().getMillis());
	}
	
	public void dispose () {
		myHost.getMoment().observable.remove(onMomentChange);
		if (myIsMotionRunning) {
			myIsMotionRunning = false;
			myHost.getTicker().onTick.remove(tick);
		}
		myDob = null;
	}
	
	/**
	 * A live update during an animation cancels it and puts the hand straight at the new time.
	 */
	public void liveSecond (long msec) {
		if (myIsMotionRunning) {
			myIsMotionRunning = false;
			myHost.getTicker().onTick.remove(tick);
			instantMotion(msec);
			return;
		}
		// Hour hands are never animated; they jump to the new angle.
		if (myType == TYPE_HOUR) {
			instantMotion(msec);
			return;
		}
		float value = getRealValue(msec);
		// Example: minute 14 after 14 does nothing; 15 after 14 stores 15 before the sweep starts,
		// because tick reads myLastValue.
		if (!Float.isNaN(myLastValue) && value == myLastValue) return;
		myLastValue = value;
		startMotion();
	}
	
	private void startMotion () {
		if (myIsMotionRunning) {
			Log.log("ClockHandle.startMotion(), alread running");
			return;
		}
		myIsMotionRunning = true;
		// Wall-clock start time; tick measures elapsed time from here instead of counting ticker
		// frames.
		myMotionStart = System.currentTimeMillis();
		myHost.getTicker().onTick.add(tick);
	}
	
	private void instantMotion (long msec) {
		float value = getRealValue(msec);
		if (!Float.isNaN(myLastValue) && value == myLastValue) return;
		myLastValue = value;
		// Example: minute value 15 × 6 = 90 degrees, and hour value 3 × 30 is also 90 degrees,
		// about 1.571 radians.
		float degrees = value * DEGREES_IN_TYPE.get(myType);
		myDob.setRotation((float)(degrees*Math.PI/180));
	}
	
	private EventListener tick = new EventListener<Event>() {
		@Override
		public void onEvent (Event e) {
			long a = System.currentTimeMillis();
			long dif = a - myMotionStart;
			// After the 200 ms sweep, a wobble of up to 2 degrees runs through 2 sine periods.
			// Example: dif 250 leaves 50, k = 0.125, sin(0.5π) = 1 and m = 0.875 × 2 = 1.75
			// degrees.
			if (dif > MOTION_PERIOD) {
				dif -= MOTION_PERIOD;
				double degrees = myLastValue * DEGREES_IN_TYPE.get(myType); 
				float k = dif/(float)MOTION_EASING_TIME;
				double m = Math.sin(k*Math.PI*MOTION_EASING_ITERATIONS);
				m *= (1 - k)*MOTION_EASING_AMP;
				myDob.setRotation((float)((float)(degrees+m)*Math.PI/180));
				// At 600 ms in all, k reaches 1, the wobble has shrunk to about zero, and the
				// listener removes itself.
				if (dif >= MOTION_EASING_TIME) {
					myIsMotionRunning = false;
					myHost.getTicker().onTick.remove(tick);
				}
			}
			else {

				// Sweeps from the previous step to the current one. Example: minute 15 at dif 100
				// gives 14 × 6 + 6 × 0.5 = 87 degrees.
				float degrees = ((myLastValue - 1)*DEGREES_IN_TYPE.get(myType) + DEGREES_IN_TYPE.get(myType)*(dif/(float)MOTION_PERIOD)); 
				myDob.setRotation((float)(degrees*Math.PI/180));
				
			}
		}
	};
		

	private EventListener onMomentChange = new EventListener<Event>() {
		@Override
		public void onEvent (Event e) {
			long msec = myHost.getMoment().getMillis();
			// Any moment change puts the hand at the moment's time without animation.
			instantMotion(msec);
		}
	};
	
	/**
	 * Minutes and seconds are cut to whole numbers so those hands move in steps, while hours keep
	 * the float from Time.hoursOfDay. An unknown type gives 0.
	 */
	private float getRealValue (long msec) {
		if (GeneralUtil.equalsNullSafe(myType, TYPE_HOUR)) return Time.hoursOfDay(msec);
		if (GeneralUtil.equalsNullSafe(myType, TYPE_MINUTE)) return (int)Time.minutesOfHour(msec);
		if (GeneralUtil.equalsNullSafe(myType, TYPE_SECOND)) return (int)Time.secondsOfMinute(msec);
		return 0;
	}
	
}
