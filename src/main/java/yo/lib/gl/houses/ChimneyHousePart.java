/*
 * Sets up a house landscape part with chimney smoke and three living rooms, and the last room
 * holds a door the viewer can enter. The constructor registers the smoke effect. The doAddRooms
 * override builds the rooms from the house's RoomFactory and keeps the door so getDoor can return
 * it.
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

public final class ChimneyHousePart extends SimpleHousePart {
    public Door door;

    public ChimneyHousePart(String dataPath, float distance) {
        super(dataPath, distance);
        Landscape.addHouseSmokePart((LandscapePart) this, 30.0f, 5.0f, distance);
    }

    /**
     * Returns null until doAddRooms has created the door.
     */
    public final Door getDoor() {
        return this.door;
    }

    @Override
    protected void doAddRooms() {
        RoomFactory roomFactory = this.myHouse.getRoomFactory();
        roomFactory.livingClassic("w1");
        roomFactory.livingClassic("w2");
        Room room = roomFactory.livingClassic("w3");
        this.door = new Door(room);
        Door door = this.door;
        door.openSoundName = "door_open-02";
        door.closeSoundName = "door_close-02";
        // The door position is in unscaled design units times the vector scale, so a scale of 0.5
        // gives the enter point (410, 577).
        float x = 820.0f * this.getVectorScale();
        float y = 1154.0f * this.getVectorScale();
        door.setEnterScreenPoint(new Point2(x, y));
        door.enterRadius = 8;
        door.getController().setMaxAngle(120.0f);
        door.getController().setPivotAxis(SlidingDoor.LEFT);
        room.addChild((RoomChild) door);
    }
}
