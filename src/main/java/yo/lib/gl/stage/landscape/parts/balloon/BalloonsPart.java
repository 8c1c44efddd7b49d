package yo.lib.gl.stage.landscape.parts.balloon;

import java.util.ArrayList;

import rs.lib.Range;
import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.display.DisplayObject;
import rs.lib.util.RandomUtil;
import yo.lib.gl.stage.landscape.LandscapePart;

/**
 * The hot-air balloons of a landscape: they rise from groundLevel (in land pixels), at a depth in
 * zRange, in a container that sits before its anchor. While the stage plays, a balloon (the
 * "balloon" symbol) sets out every LAUNCH_MS at a random place across the land and rises at
 * RISE_SPEED until it has left the land's top.
 */
public class BalloonsPart extends LandscapePart {
    public static final long LAUNCH_MS = 20000;
    /** In land pixels per ms. */
    public static final float RISE_SPEED = 0.02f;
    private static final float MARGIN = 100;

    private Range zRange;
    private float groundLevel;
    private final ArrayList<DisplayObject> myBalloons = new ArrayList<>();
    private long myLaunchTime;
    private final EventListener<Event> onTick = e -> tick(getStageModel().ticker.deltaMs);

    public BalloonsPart(String path, String anchor) {
        super(path, anchor);
    }

    public Range getZRange() {
        return zRange;
    }

    public void setZRange(Range value) {
        zRange = value;
    }

    public float getGroundLevel() {
        return groundLevel;
    }

    public void setGroundLevel(float value) {
        groundLevel = value;
    }

    @Override
    protected void doAttach() {
        // the first one sets out on the first tick
        myLaunchTime = LAUNCH_MS;
        getStageModel().ticker.onTick.add(onTick);
    }

    @Override
    protected void doDetach() {
        getStageModel().ticker.onTick.remove(onTick);
        for (DisplayObject balloon : myBalloons) {
            getContentContainer().removeChild(balloon);
        }
        myBalloons.clear();
    }

    private void tick(long ms) {
        for (int i = myBalloons.size() - 1; i >= 0; i--) {
            DisplayObject balloon = myBalloons.get(i);
            balloon.setY(balloon.getY() - RISE_SPEED * ms);
            if (balloon.getY() < -MARGIN) {
                getContentContainer().removeChild(balloon);
                myBalloons.remove(i);
            }
        }
        myLaunchTime += ms;
        if (myLaunchTime < LAUNCH_MS) return;
        myLaunchTime = 0;
        DisplayObject balloon = buildDobForKey("balloon");
        balloon.setX(RandomUtil.randomBetween(0, getLandscape().getLand().getWidth()));
        balloon.setY(groundLevel);
        setDistanceColorTransform(balloon, RandomUtil.randomInRange(zRange), "ground");
        getContentContainer().addChild(balloon);
        myBalloons.add(balloon);
    }
}
