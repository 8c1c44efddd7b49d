/*
 * Builds the seventh first-line house: two classic living rooms and one hand-built room with a
 * single window, whose wake and sleep times come from the class ranges.
 */
package yo.lib.gl.firstline;

import rs.lib.Range;

import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.window.SimpleWindow;

import rs.lib.util.RandomUtil;

public class SmallHouse extends SimpleHousePart {
	/**
	 * Min and max are both 7, so the wake time does not vary.
	 */
	private static Range wakeTimeRange = new Range(7f, 7f);
	private static Range sleepTimeRange = new Range(1f, 1.5f);

	public SmallHouse(String id, float scaleLine) {
		super(id, scaleLine);

	}

	@Override
	protected void doAddRooms() {
		RoomFactory roomFactory = myHouse.getRoomFactory();
		roomFactory.livingClassic("w1");
		roomFactory.livingClassic("w2");

		Room room = new Room(myHouse, 2);
		room.wakeTime = RandomUtil.randomInRange(wakeTimeRange);
		room.sleepTime = RandomUtil.randomInRange(sleepTimeRange);

		SimpleWindow w;
		w = new SimpleWindow(room, "w3");
		room.addChild(w);
	}

}
