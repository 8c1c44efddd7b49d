package yo.lib.gl.town.house;

import rs.lib.mp.color.ColorTransforms;

/**
 * A part of a room seen from the street: a window or a door. It is attached to its house's
 * display while the house part is, lit by the stage's light at the house's distance (myCt, and
 * myAirCt for what glows) and plays with the landscape.
 */
public abstract class RoomChild {
    protected final Room myRoom;
    protected final float[] myCt = ColorTransforms.create();
    protected final float[] myAirCt = ColorTransforms.create();
    protected boolean myIsDisposed;
    protected boolean myIsPlay;

    public RoomChild(Room room) {
        myRoom = room;
    }

    public House getHouse() {
        return myRoom.getHouse();
    }

    public abstract void attach();

    public abstract void detach();

    public void dispose() {
        myIsDisposed = true;
    }

    public final void setPlay(boolean value) {
        if (myIsPlay == value) return;
        myIsPlay = value;
        doPlay(value);
    }

    /**
     * Takes the stage's light at the house's distance, then shows it.
     */
    public final void updateLight() {
        getHouse().findColorTransforms(myCt, myAirCt);
        doUpdateLight();
    }

    protected void doPlay(boolean value) {
    }

    protected void doUpdateLight() {
    }
}
