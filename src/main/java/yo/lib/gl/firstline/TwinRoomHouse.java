/*
 * Builds the sixth first-line house: five classic living rooms and two hand-built rooms, each with
 * one window. The wake and sleep times of the hand-built rooms are drawn separately from the
 * shared class ranges. The second hand-built room holds the door.
 */
package yo.lib.gl.firstline;

import rs.lib.Range;

import rs.lib.display.Point2;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.SlidingDoor;
import yo.lib.gl.town.house.window.SimpleWindow;

import rs.lib.util.RandomUtil;

public class TwinRoomHouse extends SimpleHousePart {
	private static Range wakeTimeRange = new Range((float) 9.75, (float) 10.166667); // 9:45 to 10:10
	private static Range sleepTimeRange = new Range(21f, 21.5f);

	public Door door;

	public TwinRoomHouse(String id, float scaleLine) {
		super(id, scaleLine);
	}

	@Override
	protected void doAddRooms() {
		RoomFactory roomFactory = myHouse.getRoomFactory();
		roomFactory.livingClassic("w1");
		roomFactory.livingClassic("w2");
		roomFactory.livingClassic("w3");
		roomFactory.livingClassic("w4");
		roomFactory.livingClassic("w5");

		Room room;

		room = new Room(myHouse, 2);
		room.wakeTime = RandomUtil.randomInRange(wakeTimeRange);
		// Each of the two rooms draws on its own, so their times usually differ even though the
		// ranges are the same.
		room.sleepTime = RandomUtil.randomInRange(sleepTimeRange);

		SimpleWindow w;
		w = new SimpleWindow(room, "w6");
		room.addChild(w);

		room = new Room(myHouse, 2);
		room.wakeTime = RandomUtil.randomInRange(wakeTimeRange);
		room.sleepTime = RandomUtil.randomInRange(sleepTimeRange);

		w = new SimpleWindow(room, "w7");
		room.addChild(w);

		door = new Door(room);
		door.openSoundName = "door_open-01";
		door.closeSoundName = "door_close-03";
		door.enterScreenPoint = new Point2(1064 * getVectorScale(), 1143 * getVectorScale());
		// No max angle is set here, so this door keeps whatever its controller starts with, unlike
		// the 120 set on the other right-pivot doors.
		door.getController().setPivotAxis(SlidingDoor.RIGHT);

		room.addChild(door);
	}

}
