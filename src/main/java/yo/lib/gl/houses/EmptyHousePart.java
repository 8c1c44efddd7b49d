/*
 * Sets up a house part with one empty and one classic living room and no door, built from the
 * house's RoomFactory when doAddRooms runs.
 */
package yo.lib.gl.houses;

import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

public final class EmptyHousePart extends SimpleHousePart {
    public EmptyHousePart(String dataPath, float distance) {
        super(dataPath, distance);
    }

    @Override
    protected void doAddRooms() {
        RoomFactory roomFactory = this.myHouse.getRoomFactory();
        roomFactory.livingEmpty("w1");
        roomFactory.livingClassic("w2");
    }
}
