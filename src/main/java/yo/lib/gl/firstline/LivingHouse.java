/*
 * Builds the second first-line house: four classic living rooms, one living room that gets two
 * windows, and two hand-built rooms. The wake and sleep times of the hand-built rooms are drawn at
 * random from the class-wide ranges. The first hand-built room carries the door.
 */
package yo.lib.gl.firstline;

import rs.lib.Range;

import rs.lib.display.Point2;
import rs.lib.util.RandomUtil;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.SlidingDoor;
import yo.lib.gl.town.house.window.SimpleWindow;

public class LivingHouse extends SimpleHousePart {
	/**
	 * Shared by every instance; hours are fractions, so 8.5 to 9.1 spans about 8:30 to 9:06.
	 */
	private static Range wakeTimeRange = new Range(8.5f, 9.1f);
	private static Range sleepTimeRange = new Range(19f, 19.5f);

	public Door door;

	public LivingHouse(String id, float scaleLine) {
		super(id, scaleLine);
	}

	@Override
	protected void doAddRooms() {
		RoomFactory roomFactory = myHouse.getRoomFactory();
		roomFactory.livingClassic("w1");
		roomFactory.livingClassic("w2");
		roomFactory.livingClassic("w3");
		roomFactory.livingClassic("w4");
		// The unnamed call returns the room, so both windows below join this one room rather than
		// each getting a room of its own.
		Room livingRoom = roomFactory.livingClassic();
		roomFactory.addSimpleWindow(livingRoom, "w5");
		roomFactory.addSimpleWindow(livingRoom, "w6");

		Room room = new Room(myHouse, 2);
		// Each room draws its own wake and sleep times, so the two hand-built rooms usually end up
		// with different times.
		room.wakeTime = RandomUtil.randomInRange(wakeTimeRange);
		room.sleepTime = RandomUtil.randomInRange(sleepTimeRange);

		SimpleWindow w;
		w = new SimpleWindow(room, "w7");
		room.addChild(w);

		door = new Door(room);
		door.openSoundName = "door_open-02";
		door.closeSoundName = "door_close-02";
		door.enterScreenPoint = new Point2(180 * getVectorScale(), 1157 * getVectorScale());
		door.getController().setMaxAngle(120);
		door.getController().setPivotAxis(SlidingDoor.RIGHT);

		room.addChild(door);

		room = new Room(myHouse, 2);
		room.wakeTime = RandomUtil.randomInRange(wakeTimeRange);
		room.sleepTime = RandomUtil.randomInRange(sleepTimeRange);

		w = new SimpleWindow(room, "w8");
		room.addChild(w);

		w = new SimpleWindow(room, "w9");
		room.addChild(w);

		w = new SimpleWindow(room, "w10");
		room.addChild(w);

	}

}
