/*
 * Sets up a house part with an empty room w1 and a classic room w2 that holds the door, with no
 * smoke or decorations; getDoor is null until doAddRooms runs.
 */
package yo.lib.gl.houses;

import rs.lib.display.Point2;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomChild;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.SlidingDoor;

public final class FarmHousePart extends SimpleHousePart {
    public Door door;

    public FarmHousePart(String dataPath, float distance) {
        super(dataPath, distance);
    }

    public final Door getDoor() {
        return this.door;
    }

    @Override
    protected void doAddRooms() {
        RoomFactory roomFactory = this.myHouse.getRoomFactory();
        roomFactory.livingEmpty("w1");
        Room room = roomFactory.livingClassic("w2");
        this.door = new Door(room);
        Door door = this.door;
        door.openSoundName = "door_open-01";
        door.closeSoundName = "door_close-01";
        // These are design coordinates times the vector scale, so at scale 2 the enter point
        // becomes (472, 2312).
        float x = 236.0f * this.getVectorScale();
        float y = 1156.0f * this.getVectorScale();
        door.setEnterScreenPoint(new Point2(x, y));
        door.enterRadius = 8;
        // This door swings up to 180 degrees, wider than any other door in this package.
        door.getController().setMaxAngle(180.0f);
        door.getController().setPivotAxis(SlidingDoor.LEFT);
        room.addChild((RoomChild) door);
    }
}
