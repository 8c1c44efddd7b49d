package yo.lib.gl.stage.landscape.parts.airplane;

import rs.lib.Range;
import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.display.DisplayObject;
import rs.lib.util.RandomUtil;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * The airplanes that cross a landscape's sky, at a height in yRange (vector units above the land's
 * horizon) and a distance in distanceRange. While the stage plays, an airplane (the "airplane"
 * symbol) sets out now and then, after a pause in PAUSE_RANGE_MS, from beyond a random side of
 * the land, and crosses it at SPEED; the next pause starts once it has left. An airplane takes the
 * light of its distance.
 */
public class AirplanesPart extends LandscapePart {
    public static final Range PAUSE_RANGE_MS = new Range(10000, 40000);
    /** In land pixels per ms. */
    public static final float SPEED = 0.04f;
    private static final float MARGIN = 100;

    private Range yRange;
    private Range distanceRange;
    private DisplayObject myAirplane;
    private float myDirection;
    private float myPauseMs;
    private final EventListener<Event> onTick = e -> tick(getStageModel().ticker.deltaMs);

    public AirplanesPart() {
        super("airplanes");
    }

    public Range getYRange() {
        return yRange;
    }

    public void setYRange(Range value) {
        yRange = value;
    }

    public Range getDistanceRange() {
        return distanceRange;
    }

    public void setDistanceRange(Range value) {
        distanceRange = value;
    }

    @Override
    protected void doAttach() {
        myPauseMs = RandomUtil.randomInRange(PAUSE_RANGE_MS);
        getStageModel().ticker.onTick.add(onTick);
    }

    @Override
    protected void doDetach() {
        getStageModel().ticker.onTick.remove(onTick);
        removeAirplane();
    }

    @Override
    protected void doStageModelChange(YoStageModelDelta delta) {
        if (myAirplane != null && (delta.all || delta.light)) {
            setDistanceColorTransform(myAirplane, myAirplane.distance, "ground");
        }
    }

    private void tick(long ms) {
        LandPart land = getLandscape().getLand();
        float width = land.getWidth();
        if (myAirplane == null) {
            myPauseMs -= ms;
            if (myPauseMs > 0) return;
            myDirection = Math.random() < 0.5 ? -1 : 1;
            myAirplane = buildDobForKey("airplane");
            myAirplane.setX(myDirection > 0 ? -MARGIN : width);
            myAirplane.setY(land.getSkyHorizonLevel() - RandomUtil.randomInRange(yRange) * getVectorScale());
            myAirplane.distance = RandomUtil.randomInRange(distanceRange);
            setDistanceColorTransform(myAirplane, myAirplane.distance, "ground");
            getContentContainer().addChild(myAirplane);
        }
        float x = myAirplane.getX() + myDirection * SPEED * ms;
        myAirplane.setX(x);
        if (x < -MARGIN || x > width) {
            removeAirplane();
            myPauseMs = RandomUtil.randomInRange(PAUSE_RANGE_MS);
        }
    }

    private void removeAirplane() {
        if (myAirplane != null) {
            getContentContainer().removeChild(myAirplane);
            myAirplane = null;
        }
    }
}
