package yo.lib.gl.town.street;

import rs.lib.Projector;
import rs.lib.script.Script;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManScript;

/**
 * The door of a house on a street, where people come out and go in. It lies where the door's
 * enter point is seen on the street's ground, or at depth z when one is given. Selected, a man
 * appears in the open door and waits there until his route takes him out (release); a man who
 * goes in opens the door, is gone after ENTER_MS and the door closes behind him.
 */
public class StreetDoorLocation extends GateLocation {
    public static final long ENTER_MS = 600;

    public final Door door;
    public final String name;
    private Man myMan;

    public StreetDoorLocation(StreetLife streetLife, Door door, String name, Street street, Float z) {
        this.door = door;
        this.name = name;
        road = street;
        Projector projector = streetLife.projector;
        this.z = z != null ? z : projector.project(door.enterScreenPoint.getY());
        x = projector.unprojectX(door.enterScreenPoint.getX(), this.z);
    }

    @Override
    public void selected(Man man) {
        door.spawnMan(man);
        door.setOpened(true);
        myMan = man;
    }

    @Override
    public void release() {
        Man man = myMan;
        if (man == null) return;
        myMan = null;
        door.removeActor(man);
        door.setOpened(false);
        door.setBusy(false);
    }

    @Override
    public Script createEnterScript(Man man) {
        return new ManScript(man) {
            private long myTime;

            @Override
            protected void doStart() {
                door.setOpened(true);
            }

            @Override
            protected void doTick(long ms) {
                myTime += ms;
                if (myTime < ENTER_MS) return;
                door.setOpened(false);
                finish();
                myMan.dispose();
            }
        };
    }
}
