package yo.lib.gl.town.street;

import rs.lib.mp.task.Task;
import yo.lib.gl.town.man.Man;

/**
 * A place on a road: x and depth z (NaN: anywhere across the lane), or for a vehicle a lane and
 * an anchor (1: the lane's start edge, 2: its end edge). A man heading for it reserves it, and
 * releases it when he gets there or gives up; arrived, he runs its enter script, if it has one.
 */
public class StreetLocation {
    public Road road;
    public StreetLane lane;
    public int anchor;
    public float x;
    public float z = Float.NaN;

    public void reserve() {
    }

    public void release() {
    }

    /**
     * Null when the man has nothing to do here: he leaves the street.
     */
    public Task createEnterScript(Man man) {
        return null;
    }
}
