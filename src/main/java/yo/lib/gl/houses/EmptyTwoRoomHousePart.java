/*
 * Sets up a house part whose two rooms, w1 and w2, are both empty living rooms, with no door,
 * smoke or decorations.
 */
package yo.lib.gl.houses;

import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

public final class EmptyTwoRoomHousePart extends SimpleHousePart {
    public EmptyTwoRoomHousePart(String dataPath, float distance) {
        super(dataPath, distance);
    }

    @Override
    protected void doAddRooms() {
        RoomFactory roomFactory = this.myHouse.getRoomFactory();
        roomFactory.livingEmpty("w1");
        roomFactory.livingEmpty("w2");
    }
}
