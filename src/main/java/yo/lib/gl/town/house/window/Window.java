/*
 * Ties one named window of a house's display tree to its room's light. attach finds the window's
 * night clips (front and back) and day clip by name, places an optional WindowBox over the back
 * night clip, subscribes to the light's switch signal and syncs what is shown. A lit room shows
 * the night clips and the box, and an unlit room shows the day clip. Tapping any of these clips
 * toggles the light with a panned switch sound, unless the box takes the tap. Taps are listened to
 * only while the house luminance is at most 0.7. attach must succeed before reflectRoomLight runs,
 * because the back night clip is used without a null check.
 */
package yo.lib.gl.town.house.window;

import rs.lib.Log;
import rs.lib.gl.box.BoxBounds;
import rs.lib.gl.box.DisplayUtil;
import rs.lib.gl.box.TapListener;
import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.display.PointerEvent;
import rs.lib.sound.SoundPool;

import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomChild;

public class Window extends RoomChild {
	private String myName;
	private DisplayObjectContainer myDayMc;
	private DisplayObjectContainer myNightBackMc;

	//hosts myNightBackMc and the box
	private DisplayObjectContainer myNightHostBackMc;
	private DisplayObjectContainer myNightFrontMc;
	private WindowBox myBox;
	/**
	 * Works out the target state as the inverse of the current light. The box gets the first
	 * chance at the tap, and if it returns true neither the sound nor the light changes.
	 */
	private TapListener.TapHandler onContentTap = new TapListener.TapHandler() {

		@Override
		public void handle(PointerEvent e) {
			boolean on = !myRoom.light.on;
			if (myBox != null) {
				if (myBox.handleWindowTap(on)) return;
			}

			makeTapSound(on);

			myRoom.light.setSelected(on);
		}
	};
	/**
	 * Kept in a field so the same listener instance can be removed in detach and dispose.
	 */
	private EventListener<Event> onRoomLightSwitch = event -> reflectRoomLight();
	/**
	 * Tracks whether tap listeners are attached, so setTouchListener attaches them at most once
	 * per enabled state.
	 */
	private boolean myIsTouchListened;
	/**
	 * Reused for each tap sound instead of allocating a point every time.
	 */
	private Point2 myTempPoint;
	private static String lightSwitchSoundName = "light_switch_1";
	private TapListener myDayTapListener;
	private TapListener myNightFrontTapListener;
	private TapListener myNightBackTapListener;

	public Window(Room room, String name) {
		super(room);
		myIsTouchListened = false;
		myTempPoint = new Point2();
		myDayTapListener = new TapListener();
		myNightFrontTapListener = new TapListener();
		myNightBackTapListener = new TapListener();
		myName = name;
	}

	@Override
	public void dispose() {
		myRoom.light.onSwitch.remove(onRoomLightSwitch);
		if (myBox != null) {
			myBox.dispose();
			myBox = null;
		}
	}

	@Override
	public void attach() {
		DisplayObjectContainer mc = (DisplayObjectContainer)getHouse().getMc().getChildByName("windows_night");
		// Without a "windows_night" container, nothing is looked up, the box is not placed and the
		// light signal is not subscribed.
		if (mc == null) {
			Log.warning("windowsNight is null");
			return;
		}
		DisplayObjectContainer folder = (DisplayObjectContainer)mc.getChildByName("front");
		if (folder != null) {
			myNightFrontMc = (DisplayObjectContainer)folder.getChildByName(myName);
		}
		folder = (DisplayObjectContainer)mc.getChildByName("back");
		// When there is no "back" folder, the night root becomes the host, so the box always
		// shares a parent with the back clip and its copied x/y line up.
		if (folder == null) folder = mc;
		myNightHostBackMc = folder;
		myNightBackMc = (DisplayObjectContainer)folder.getChildByName(myName);

		mc = (DisplayObjectContainer)getHouse().getMc().getChildByName("windows_day");
		if (mc != null) {
			myDayMc = (DisplayObjectContainer)mc.getChildByName(myName);
		}

		// The box is given the back clip's position and bounds, and it is visible only while the
		// light is on.
		if (myBox != null) {
			myNightHostBackMc.addChild(myBox);
			myBox.setX(myNightBackMc.getX());
			myBox.setY(myNightBackMc.getY());
			myBox.setSize(BoxBounds.getWidth(myNightBackMc), DisplayUtil.getHeight(myNightBackMc));
			myBox.setVisible(myRoom.light.on);
			myBox.setPlay(myIsPlay);
			myBox.attach();
		}

		myRoom.light.onSwitch.add(onRoomLightSwitch);

		// Syncs the initial visibility, color and touch state, because the signal only reports
		// later switches.
		reflectRoomLight();

	}

	@Override
	public void detach() {
		myRoom.light.onSwitch.remove(onRoomLightSwitch);
		if (myBox != null) {
			myNightHostBackMc.removeChild(myBox);
			myBox.detach();
		}
		setTouchListener(false);
	}

	private void setTouchListener(boolean v) {
		// Returns early when the state is unchanged, which prevents the same TapListener from
		// being attached twice.
		if (myIsTouchListened == v) return;
		myIsTouchListened = v;

		if (myNightFrontMc != null) myNightFrontMc.setInteractive(v);
		myNightBackMc.setInteractive(v);
		if (myDayMc != null) myDayMc.setInteractive(v);

		if (v) {
			if (myNightFrontMc != null) myNightFrontTapListener.attach(myNightFrontMc, onContentTap);
			myNightBackTapListener.attach(myNightBackMc, onContentTap);

			if (myDayMc != null) myDayTapListener.attach(myDayMc, onContentTap);
		} else {
			if (myNightFrontMc != null) myNightFrontTapListener.detach();
			myNightBackTapListener.detach();

			myDayTapListener.detach();
		}
	}

	/**
	 * Lit means the night clips and box are visible and the day clip is hidden; unlit means the
	 * reverse. It then reapplies colors and touch state.
	 */
	public void reflectRoomLight() {
		if (myNightFrontMc != null) myNightFrontMc.setVisible(myRoom.light.on);
		myNightBackMc.setVisible(myRoom.light.on);
		if (myBox != null) {
			myBox.setVisible(myRoom.light.on);
		}
		if (myDayMc != null) myDayMc.setVisible(!myRoom.light.on);

		doUpdateLight();
	}

	@Override
	protected void doUpdateLight() {
		// Colors only the layers that are currently visible: lit night layers get the inherited
		// myAirCt, and the unlit day layer gets myCt.
		if (myRoom.light.on) {
			if (myNightFrontMc != null) myNightFrontMc.setColorTransform(myAirCt);
			myNightBackMc.setColorTransform(myAirCt);
			if (myBox != null) myBox.setColorTransform(myAirCt);
		} else {
			if (myDayMc != null) myDayMc.setColorTransform(myCt);
		}

		// At luminance 0.5 taps are enabled; at 0.8 the listeners are detached and the clips made
		// non-interactive.
		setTouchListener(myRoom.getHouse().getLuminance() <= 0.7f);
	}

	@Override
	protected void doPlay(boolean value) {
		if (myBox != null)  myBox.setPlay(value);
	}

	/**
	 * Stops the old box and takes it off its host without disposing it. The new box is put into
	 * the display only by a later attach.
	 */
	public void setBox(WindowBox box) {
		if (myBox != null) {
			myBox.setPlay(false);
			myNightHostBackMc.removeChild(myBox);
		}
		myBox = box;
	}

	private void makeTapSound(boolean on) {
		LandscapeView v = myRoom.getHouse().getLandscapeView();
		SoundPool pool = v.getYostage().getSoundPool();
		if (pool == null) {
			return;
		}
		SoundPool.Sound snd = pool.getSound("yolib/" + lightSwitchSoundName);
		myTempPoint.setX(0);
		Point2 point = myNightBackMc.localToGlobal(myTempPoint);
		// Maps the back clip's origin, in landscape-local x, from 0..width to -1..1 and clamps it.
		// For example, x 600 in a width of 800 gives 600/800*2-1 = 0.5.
		float pan = Math.min(1, Math.max(-1, v.dob.globalToLocal(point).getX() / v.getWidth() * 2 - 1));
		snd.pan = pan;
		// The volume is fixed at 0.2; the clamp leaves it unchanged.
		snd.volume = Math.min(1, Math.max(0, 0.2f));
		snd.play();
	}



}
