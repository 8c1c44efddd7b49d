package yo.lib.gl.stage.landscape.parts.balloon;

import java.util.ArrayList;

import rs.lib.Range;
import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.display.DisplayObject;
import rs.lib.display.Point2;
import rs.lib.display.Rectangle;
import rs.lib.gl.box.BoxBounds;
import rs.lib.util.RandomUtil;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * The hot-air balloons of a landscape: they rise from groundLevel (in land pixels), at a depth in
 * zRange, in a container that sits before its anchor. While the stage plays, a balloon (the
 * "balloon" symbol) sets out every LAUNCH_MS at a random place across the land and rises at
 * RISE_SPEED until it has left the top of the screen. Balloons take the light of their depth.
 */
public class BalloonsPart extends LandscapePart {
    public static final long LAUNCH_MS = 20000;
    /** In land pixels per ms. */
    public static final float RISE_SPEED = 0.02f;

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

    @Override
    protected void doStageModelChange(YoStageModelDelta delta) {
        if (delta.all || delta.light) {
            for (DisplayObject balloon : myBalloons) setDistanceColorTransform(balloon, balloon.distance, "ground");
        }
    }

    private void tick(long ms) {
        for (int i = myBalloons.size() - 1; i >= 0; i--) {
            DisplayObject balloon = myBalloons.get(i);
            balloon.setY(balloon.getY() - RISE_SPEED * ms);
            Rectangle shown = BoxBounds.createRect(balloon);
            if (balloon.localToGlobal(new Point2(0, shown.getY() + shown.getHeight())).getY() < 0) {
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
        balloon.distance = RandomUtil.randomInRange(zRange);
        setDistanceColorTransform(balloon, balloon.distance, "ground");
        getContentContainer().addChild(balloon);
        myBalloons.add(balloon);
    }
}
