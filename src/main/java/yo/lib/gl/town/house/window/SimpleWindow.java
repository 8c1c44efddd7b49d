package yo.lib.gl.town.house.window;

import yo.lib.gl.town.house.Room;

/**
 * A plain window of a room, named as its display objects in the house.
 */
public class SimpleWindow extends Window {
    public SimpleWindow(Room room, String name) {
        super(room, name);
    }
}
