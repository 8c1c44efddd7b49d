/*
 * Sets up a house part decorated with two static objects, named cock and scissors, and three
 * rooms. The last of them, the empty room w3, holds the door. The decorations are added in the
 * constructor using myDistance. The rooms and the door come later from doAddRooms, and getDoor
 * returns null until then.
 */
package yo.lib.gl.houses;

import rs.lib.display.Point2;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomChild;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.SlidingDoor;

public final class ScissorsHousePart extends SimpleHousePart {
    public Door door;

    public ScissorsHousePart(String dataPath, float distance) {
        super(dataPath, distance);
        add((LandscapePart) new StaticObjectPart("cock", this.myDistance));
        add((LandscapePart) new StaticObjectPart("scissors", this.myDistance));
    }

    public final Door getDoor() {
        return this.door;
    }

    @Override
    protected void doAddRooms() {
        RoomFactory roomFactory = this.myHouse.getRoomFactory();
        roomFactory.livingEmpty("w1");
        roomFactory.livingClassic("w2");
        Room room = roomFactory.livingEmpty("w3");
        this.door = new Door(room);
        Door door = this.door;
        door.openSoundName = "door_open-03";
        door.closeSoundName = "door_close-03";
        float x = 383.0f * this.getVectorScale();
        float y = 1154.0f * this.getVectorScale();
        door.setEnterScreenPoint(new Point2(x, y));
        door.enterRadius = 8;
        // At 90 degrees this is the narrowest door swing in the package, pivoting on the left.
        door.getController().setMaxAngle(90.0f);
        door.getController().setPivotAxis(SlidingDoor.LEFT);
        room.addChild((RoomChild) door);
    }
}
