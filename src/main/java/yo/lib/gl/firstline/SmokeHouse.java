/*
 * Builds the fourth first-line house. A house smoke part is added in the constructor. Rooms are
 * three attic rooms, one empty living room, a classic living room with two windows where the
 * second gets a ClassicWindowBox, and two more classic living rooms. A hand-built room with three
 * windows holds the door, and its wake and sleep times are drawn from the class ranges.
 */
package yo.lib.gl.firstline;

import rs.lib.Range;

import rs.lib.display.Point2;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.SlidingDoor;
import yo.lib.gl.town.house.window.ClassicWindowBox;
import yo.lib.gl.town.house.window.SimpleWindow;
import yo.lib.gl.town.house.window.Window;

import rs.lib.util.RandomUtil;

public class SmokeHouse extends SimpleHousePart {
	/**
	 * Hours are fractions, so 10.5 to 11 is 10:30 to 11:00.
	 */
	private static Range wakeTimeRange = new Range(10.5f, 11);
	/**
	 * The sleep range crosses midnight, from 23 to 1 (25).
	 */
	private static Range sleepTimeRange = new Range(23f, 25);

	public Door door;

	public SmokeHouse(String id, float scaleLine) {
		super(id, scaleLine);

		Landscape.addHouseSmokePart(this, 71, 14, 225);
	}

	@Override
	protected void doAddRooms() {
		RoomFactory roomFactory = myHouse.getRoomFactory();
		roomFactory.atticClassic("w1");
		roomFactory.atticClassic("w2");
		roomFactory.atticClassic("w3");
		roomFactory.livingEmpty("w4");

		Room room;

		room = roomFactory.livingClassic();
		roomFactory.addSimpleWindow(room, "w5");
		// The returned window is kept only so the window box below can be built on it; the box
		// object itself is not stored.
		Window w = roomFactory.addSimpleWindow(room, "w6");

		// prepare classic window box
		new ClassicWindowBox(w);

		roomFactory.livingClassic("w7");
		roomFactory.livingClassic("w8");

		room = new Room(myHouse, 2);
		room.wakeTime = RandomUtil.randomInRange(wakeTimeRange);
		room.sleepTime = RandomUtil.randomInRange(sleepTimeRange);

		SimpleWindow sw;
		sw = new SimpleWindow(room, "w9");
		room.addChild(sw);

		sw = new SimpleWindow(room, "w10");
		room.addChild(sw);

		sw = new SimpleWindow(room, "w11");
		room.addChild(sw);

		door = new Door(room);
		door.openSoundName = "door_open-01";
		door.closeSoundName = "door_close-01";
		door.enterScreenPoint = new Point2(813 * getVectorScale(), 1147 * getVectorScale());
		door.getController().setMaxAngle(120);
		door.getController().setPivotAxis(SlidingDoor.RIGHT);

		room.addChild(door);
	}

}
