/*
 * A house part for the tower whose room setup adds no rooms.
 */
package yo.lib.gl.houses;

import yo.lib.gl.town.house.SimpleHousePart;

public final class TowerPart extends SimpleHousePart {
    public TowerPart(String fileName, float distance) {
        super(fileName, distance);
    }

    @Override
    protected void doAddRooms() {
    }
}
