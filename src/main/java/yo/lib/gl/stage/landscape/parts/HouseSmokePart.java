/*
 * Emits smoke puffs from a chimney while the stage ticker runs. Every PUFF_MS of tick time a new
 * puff is added; each tick raises the existing puffs and fades them until LIFE_MS, when they are
 * removed. myPuffs and myAges are parallel lists that must stay index-aligned. The tick listener
 * exists only between doAttach and doDetach, and detaching also drops all puffs.
 */
package yo.lib.gl.stage.landscape.parts;

import java.util.ArrayList;

import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import yo.lib.gl.stage.landscape.LandscapePart;

/**
 * The smoke over a chimney: a container named "smoke" at the chimney's location in vector units,
 * at the house's distance. While the stage plays, a puff (the "smoke" symbol) leaves the chimney
 * every PUFF_MS, rises and fades away in LIFE_MS.
 */
public class HouseSmokePart extends LandscapePart {
    public static final long PUFF_MS = 800;
    public static final long LIFE_MS = 4000;
    private static final float RISE_PER_MS = 0.01f;

    private final ArrayList<DisplayObject> myPuffs = new ArrayList<>();
    private final ArrayList<Long> myAges = new ArrayList<>();
    private long myPuffTime;
    private final EventListener<Event> onTick = e -> tick(getStageModel().ticker.deltaMs);

    public HouseSmokePart(float distance) {
        super("smoke");
        setDistance(distance);
    }

    public void setLocation(float x, float y) {
        vectorX = x;
        vectorY = y;
    }

    /**
     * Returns the live list, so callers see puffs appear and disappear.
     */
    public ArrayList<DisplayObject> getPuffs() {
        return myPuffs;
    }

    @Override
    protected DisplayObject doCreateDob() {
        return new DisplayObjectContainer();
    }

    @Override
    protected void doAttach() {
        getStageModel().ticker.onTick.add(onTick);
    }

    @Override
    protected void doDetach() {
        getStageModel().ticker.onTick.remove(onTick);
        for (DisplayObject puff : myPuffs) {
            getContentContainer().removeChild(puff);
        }
        myPuffs.clear();
        myAges.clear();
    }

    private void tick(long ms) {
        // Walks backward so removing an expired puff does not shift the entries still to visit.
        for (int i = myPuffs.size() - 1; i >= 0; i--) {
            DisplayObject puff = myPuffs.get(i);
            long age = myAges.get(i) + ms;
            if (age >= LIFE_MS) {
                getContentContainer().removeChild(puff);
                myPuffs.remove(i);
                myAges.remove(i);
                continue;
            }
            myAges.set(i, age);
            puff.setY(puff.getY() - RISE_PER_MS * ms * getVectorScale());
            // Alpha falls linearly with age, e.g. 1000 of 4000 ms gives 0.75.
            puff.setAlpha(1 - age / (float) LIFE_MS);
        }
        myPuffTime += ms;
        if (myPuffTime < PUFF_MS) return;
        // Resets rather than subtracts, so any excess over PUFF_MS is dropped and at most one puff
        // spawns per tick.
        myPuffTime = 0;
        DisplayObject puff = buildDobForKey("smoke");
        setDistanceColorTransform(puff, getDistance(), "ground");
        getContentContainer().addChild(puff);
        myPuffs.add(puff);
        myAges.add(0L);
    }
}
