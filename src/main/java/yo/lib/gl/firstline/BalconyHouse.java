/*
 * Builds the third first-line house. It has seven classic living rooms from the house's room
 * factory and one hand-built room with a window and the door. It also adds a child ManBalconyPart
 * that puts men on the balcony. The hand-built room is kept and exposed through getBalconyRoom, so
 * callers can reach it after doAddRooms has run.
 */
package yo.lib.gl.firstline;

import rs.lib.display.Point2;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.SlidingDoor;
import yo.lib.gl.town.house.window.SimpleWindow;

public class BalconyHouse extends SimpleHousePart {
	public Door door;
	private Room balconyRoom;
	private ManBalconyPart balcony;

	public BalconyHouse(String id, float scaleLine) {
		super(id, scaleLine);

		balcony = new ManBalconyPart();
		add(balcony);
	}

	@Override
	protected void doAddRooms() {
		RoomFactory roomFactory = myHouse.getRoomFactory();
		roomFactory.livingClassic("w1");
		roomFactory.livingClassic("w2");
		roomFactory.livingClassic("w3");
		roomFactory.livingClassic("w4");
		roomFactory.livingClassic("w5");
		roomFactory.livingClassic("w6");
		roomFactory.livingClassic("w7");

		Room room = new Room(myHouse, 2);
		balconyRoom = room;
		room.wakeTime = 9;
		room.sleepTime = 1;

		SimpleWindow w;
		w = new SimpleWindow(room, "w8");
		room.addChild(w);

		door = new Door(room);
		door.openSoundName = "door_open-02";
		door.closeSoundName = "door_close-01";
		// The entry point is given in unscaled vector units and multiplied by the vector scale, so
		// at scale 0.5 it becomes (225, 573.5).
		door.enterScreenPoint = new Point2(450 * getVectorScale(), 1147 * getVectorScale());
		door.getController().setMaxAngle(120);
		door.getController().setPivotAxis(SlidingDoor.RIGHT);

		room.addChild(door);
	}

	/**
	 * Returns null until doAddRooms has run, since that is the only place the field is set.
	 */
	public Room getBalconyRoom() {
		return balconyRoom;
	}

}
