/*
 * Sets up a house part with two empty rooms and a classic room w3 that holds the door, which
 * pivots on the right. getDoor returns null until doAddRooms has run.
 */
package yo.lib.gl.houses;

import rs.lib.display.Point2;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomChild;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.SlidingDoor;

public final class SmallHousePart extends SimpleHousePart {
    public Door door;

    public SmallHousePart(String dataPath, float distance) {
        super(dataPath, distance);
    }

    public final Door getDoor() {
        return this.door;
    }

    @Override
    protected void doAddRooms() {
        RoomFactory roomFactory = this.myHouse.getRoomFactory();
        roomFactory.livingEmpty("w1");
        roomFactory.livingEmpty("w2");
        Room room = roomFactory.livingClassic("w3");
        this.door = new Door(room);
        Door door = this.door;
        door.openSoundName = "door_open-02";
        door.closeSoundName = "door_close-02";
        // These are design coordinates times the vector scale, so at scale 1.5 the enter point is
        // (153, 1728), tested within radius 8.
        float x = 102.0f * this.getVectorScale();
        float y = 1152.0f * this.getVectorScale();
        door.setEnterScreenPoint(new Point2(x, y));
        door.enterRadius = 8;
        door.getController().setMaxAngle(120.0f);
        door.getController().setPivotAxis(SlidingDoor.RIGHT);
        room.addChild((RoomChild) door);
    }
}
