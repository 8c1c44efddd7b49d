package yo.lib.gl.stage.landscape.parts;

import java.util.ArrayList;

import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.display.DisplayObject;
import rs.lib.util.RandomUtil;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * The birds of a landscape: a flock of birdType ("crow"...) that flies at vectorHeight above the
 * land's horizon, at the given distance, in a container that sits before its anchor. While the
 * stage plays, the flock (the birdType symbol, FLOCK_SIZE times, SPACING apart) crosses the land
 * from a random side at SPEED; once it has left, the next one sets out. Birds take the light of
 * their distance.
 */
public class BirdsPart extends LandscapePart {
    public static final int FLOCK_SIZE = 5;
    /** In land pixels per ms. */
    public static final float SPEED = 0.08f;
    public static final float SPACING = 24;

    private String birdType;
    private float vectorHeight;
    private final ArrayList<DisplayObject> myBirds = new ArrayList<>();
    private float myDirection;
    private final EventListener<Event> onTick = e -> tick(getStageModel().ticker.deltaMs);

    public BirdsPart(float distance, String path, String anchor) {
        super(path, anchor);
        setDistance(distance);
    }

    public String getBirdType() {
        return birdType;
    }

    public void setBirdType(String value) {
        birdType = value;
    }

    public float getVectorHeight() {
        return vectorHeight;
    }

    public void setVectorHeight(float value) {
        vectorHeight = value;
    }

    @Override
    protected void doAttach() {
        getStageModel().ticker.onTick.add(onTick);
    }

    @Override
    protected void doDetach() {
        getStageModel().ticker.onTick.remove(onTick);
        removeBirds();
    }

    @Override
    protected void doStageModelChange(YoStageModelDelta delta) {
        if (delta.all || delta.light) {
            for (DisplayObject bird : myBirds) setDistanceColorTransform(bird, getDistance(), "ground");
        }
    }

    private void tick(long ms) {
        LandPart land = getLandscape().getLand();
        if (myBirds.isEmpty()) {
            // in from beyond an edge, each bird SPACING behind the one before it
            myDirection = Math.random() < 0.5 ? -1 : 1;
            float y = land.getSkyHorizonLevel() - vectorHeight * getVectorScale();
            for (int i = 0; i < FLOCK_SIZE; i++) {
                DisplayObject bird = buildDobForKey(birdType);
                bird.setX(myDirection > 0 ? -SPACING * (i + 1) : land.getWidth() + SPACING * i);
                bird.setY(y + RandomUtil.randomBetween(-SPACING, SPACING));
                setDistanceColorTransform(bird, getDistance(), "ground");
                getContentContainer().addChild(bird);
                myBirds.add(bird);
            }
        }
        for (DisplayObject bird : myBirds) {
            bird.setX(bird.getX() + myDirection * SPEED * ms);
        }
        float last = myBirds.get(FLOCK_SIZE - 1).getX();
        if (myDirection > 0 ? last > land.getWidth() : last < -SPACING) {
            removeBirds();
        }
    }

    private void removeBirds() {
        for (DisplayObject bird : myBirds) {
            getContentContainer().removeChild(bird);
        }
        myBirds.clear();
    }
}
