/*
 * Sets up a house part with chimney smoke and four rooms, w1 to w4, where the classic room w2
 * carries the door. The door is fully set up and attached to its room before w3 and w4 are
 * created. getDoor returns it once doAddRooms has run and null before that.
 */
package yo.lib.gl.houses;

import rs.lib.display.Point2;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomChild;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.SlidingDoor;

public final class FactoryHousePart extends SimpleHousePart {
    public Door door;

    public FactoryHousePart(String dataPath, float distance) {
        super(dataPath, distance);
        Landscape.addHouseSmokePart((LandscapePart) this, 100.0f, 5.0f, distance);
    }

    public final Door getDoor() {
        return this.door;
    }

    @Override
    protected void doAddRooms() {
        RoomFactory roomFactory = this.myHouse.getRoomFactory();
        roomFactory.livingClassic("w1");
        Room room = roomFactory.livingClassic("w2");
        this.door = new Door(room);
        Door door = this.door;
        door.openSoundName = "door_open-01";
        door.closeSoundName = "door_close-01";
        // These are design coordinates times getVectorScale, so at scale 1 the door is entered at
        // (965, 1132), within a radius of 8.
        float x = 965.0f * this.getVectorScale();
        float y = 1132.0f * this.getVectorScale();
        door.setEnterScreenPoint(new Point2(x, y));
        door.enterRadius = 8;
        door.getController().setMaxAngle(120.0f);
        door.getController().setPivotAxis(SlidingDoor.RIGHT);
        room.addChild((RoomChild) door);
        roomFactory.livingClassic("w3");
        roomFactory.livingEmpty("w4");
    }
}
