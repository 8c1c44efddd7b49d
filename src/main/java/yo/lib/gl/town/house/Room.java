package yo.lib.gl.town.house;

import java.util.ArrayList;

import rs.lib.core.event.Event;
import rs.lib.core.event.Signal;

/**
 * A room of a house and its light. People are up in it from wakeTime to sleepTime (hours of the
 * local day; a sleep time at or past 24, or below the wake time, is after midnight), and while
 * they are up and it is dark the light is on. A tap may switch the light (setSelected); the room's
 * hours and the dark switch it back at their next change. A room with a NaN wake time is empty.
 */
public class Room {
    public final int type;
    public String name;
    public float wakeTime = Float.NaN;
    public float sleepTime = Float.NaN;
    public final Light light = new Light();
    private final House myHouse;
    private final ArrayList<RoomChild> myChildren = new ArrayList<>();
    private boolean myScheduledOn;

    public Room(House house, int type) {
        myHouse = house;
        this.type = type;
        house.addRoom(this);
    }

    public House getHouse() {
        return myHouse;
    }

    public void addChild(RoomChild child) {
        myChildren.add(child);
    }

    public ArrayList<RoomChild> getChildren() {
        return myChildren;
    }

    /**
     * Whether people are up at this hour of the day.
     */
    public boolean isAwake(float hour) {
        if (Float.isNaN(wakeTime) || Float.isNaN(sleepTime)) return false;
        float wake = wakeTime % 24;
        float sleep = sleepTime % 24;
        return wake <= sleep ? hour >= wake && hour < sleep : hour >= wake || hour < sleep;
    }

    /**
     * Switches the light as the hour and the dark say, when that has changed.
     */
    void update(float hour, boolean dark) {
        boolean on = dark && isAwake(hour);
        if (on == myScheduledOn) return;
        myScheduledOn = on;
        light.setSelected(on);
    }

    public static class Light {
        public boolean on;
        public final Signal<Event> onSwitch = new Signal<>();

        public void setSelected(boolean value) {
            if (on == value) return;
            on = value;
            onSwitch.dispatch(null);
        }
    }
}
