/*
 * Builds the first first-line house: one attic room, six classic living rooms, and a hand-built
 * room named "shop" with a window and the door, open on fixed hours from 9 to 23.
 */
package yo.lib.gl.firstline;

import rs.lib.display.Point2;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.SlidingDoor;
import yo.lib.gl.town.house.window.SimpleWindow;

public class ShopHouse extends SimpleHousePart {

	public Door door;

	public ShopHouse(String id, float scaleLine) {
		super(id, scaleLine);
	}

	@Override
	protected void doAddRooms() {
		RoomFactory roomFactory = myHouse.getRoomFactory();
		roomFactory.atticClassic("w0");
		roomFactory.livingClassic("w1");
		roomFactory.livingClassic("w2");
		roomFactory.livingClassic("w3");
		roomFactory.livingClassic("w4");
		roomFactory.livingClassic("w5");
		roomFactory.livingClassic("w6");

		Room room = new Room(myHouse, 2);
		room.name = "shop";
		// These are fixed values rather than a random draw, so every shop house gets the same
		// hours.
		room.wakeTime = 9;
		room.sleepTime = 23;

		SimpleWindow w;
		w = new SimpleWindow(room, "w7");
		room.addChild(w);

		door = new Door(room);
		door.openSoundName = "door_open-03";
		door.closeSoundName = "door_close-01";
		door.enterScreenPoint = new Point2(94 * getVectorScale(), 1141 * getVectorScale());
		// Only this house sets an entry radius on its door; the other doors keep the door's
		// default.
		door.enterRadius = 4;
		door.getController().setMaxAngle(120);
		door.getController().setPivotAxis(SlidingDoor.RIGHT);

		room.addChild(door);

	}

}
