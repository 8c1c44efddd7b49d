package yo.lib.gl.town.house;

import rs.lib.Range;
import rs.lib.util.RandomUtil;
import yo.lib.gl.town.house.window.SimpleWindow;
import yo.lib.gl.town.house.window.Window;

/**
 * Makes the usual rooms of a house, each with a window of its name when one is given: living
 * rooms up from the morning to the late evening, attic rooms up later, and empty rooms.
 */
public class RoomFactory {
    private static final Range LIVING_WAKE_RANGE = new Range(6f, 8f);
    private static final Range LIVING_SLEEP_RANGE = new Range(22f, 24f);
    private static final Range ATTIC_WAKE_RANGE = new Range(8f, 10f);
    private static final Range ATTIC_SLEEP_RANGE = new Range(23f, 25f);

    private final House myHouse;

    public RoomFactory(House house) {
        myHouse = house;
    }

    public Room livingClassic() {
        return livingClassic(null);
    }

    public Room livingClassic(String windowName) {
        return room(windowName, LIVING_WAKE_RANGE, LIVING_SLEEP_RANGE);
    }

    public Room atticClassic(String windowName) {
        return room(windowName, ATTIC_WAKE_RANGE, ATTIC_SLEEP_RANGE);
    }

    public Room livingEmpty(String windowName) {
        return room(windowName, null, null);
    }

    public Window addSimpleWindow(Room room, String name) {
        SimpleWindow window = new SimpleWindow(room, name);
        room.addChild(window);
        return window;
    }

    private Room room(String windowName, Range wakeRange, Range sleepRange) {
        Room room = new Room(myHouse, 2);
        if (wakeRange != null) {
            room.wakeTime = RandomUtil.randomInRange(wakeRange);
            room.sleepTime = RandomUtil.randomInRange(sleepRange);
        }
        if (windowName != null) {
            addSimpleWindow(room, windowName);
        }
        return room;
    }
}
