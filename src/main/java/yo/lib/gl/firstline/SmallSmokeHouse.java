/*
 * Builds the fifth first-line house. A house smoke part is attached in its constructor, and it has
 * four classic living rooms plus a hand-built room holding a window and the door. The hand-built
 * room's wake and sleep times are drawn from the class ranges.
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
import yo.lib.gl.town.house.window.SimpleWindow;

import rs.lib.util.RandomUtil;

public class SmallSmokeHouse extends SimpleHousePart {
	/**
	 * Both bounds are 6, so the wake time does not vary; only the sleep time, 19 to 19.5, is
	 * random.
	 */
	private static Range wakeTimeRange = new Range(6f, 6f);
	private static Range sleepTimeRange = new Range(19f, 19.5f);

	public Door door;

	public SmallSmokeHouse(String id, float scaleLine) {
		super(id, scaleLine);
		Landscape.addHouseSmokePart(this, 105f, 10, 225f);
	}

	@Override
	protected void doAddRooms() {
		RoomFactory roomFactory = myHouse.getRoomFactory();
		roomFactory.livingClassic("w1");
		roomFactory.livingClassic("w2");
		roomFactory.livingClassic("w3");
		roomFactory.livingClassic("w4");

		Room room = new Room(myHouse, 2);
		room.wakeTime = RandomUtil.randomInRange(wakeTimeRange);
		room.sleepTime = RandomUtil.randomInRange(sleepTimeRange);

		SimpleWindow w;
		w = new SimpleWindow(room, "w5");
		room.addChild(w);

		door = new Door(room);
		door.openSoundName = "door_open-01";
		door.closeSoundName = "door_close-01";
		door.enterScreenPoint = new Point2(908 * getVectorScale(), 1153 * getVectorScale());
		// Unlike the doors that set RIGHT and 120, this one pivots on the left and opens at most
		// 80.
		door.getController().setPivotAxis(SlidingDoor.LEFT);
		door.getController().setMaxAngle(80);

		room.addChild(door);

	}

}
