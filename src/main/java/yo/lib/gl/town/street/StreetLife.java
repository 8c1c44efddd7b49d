package yo.lib.gl.town.street;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rs.lib.Projector;
import rs.lib.display.DisplayObject;
import rs.lib.gl.dragonBones.ArmatureFactoryCollection;
import rs.lib.gl.sprite.SpriteTree;
import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.town.bench.StreetBenchPart;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.waitarea.WaitArea;

/**
 * The life of a town's streets: the map of its roads (initMap), the camera its actors are seen
 * through (projector), and its people (menController), vehicles, benches, wait areas and the
 * gates and entrances (doors) they come out of and go into. Its actors live in its content
 * container, in the order of their depth. A subclass sets the map, camera and places up when it
 * starts, from its preloaded actors (myActorsSpriteTree, myArmatureFactoryCollection); once
 * attached, the men come.
 */
public class StreetLife extends LandscapePart {
    /**
     * Men come out of the gates on their own.
     */
    public static boolean SPAWN_MEN = true;

    protected SpriteTree myActorsSpriteTree;
    protected ArmatureFactoryCollection myArmatureFactoryCollection;
    public List<Road> roads = new ArrayList<>();
    public List<Intersection> intersections = new ArrayList<>();
    public final List<Street> streets = new ArrayList<>();
    /**
     * The indices in roads of the car streets.
     */
    public final List<Integer> carStreetIndices = new ArrayList<>();
    public Projector projector;
    /**
     * The depth at which sounds play at their own volume.
     */
    public float identityVolumeZ = Float.NaN;
    /**
     * 1 where the country drives on the left.
     */
    public int countryTrafficSide;
    public final List<WaitArea> waitAreas = new ArrayList<>();
    public final List<StreetBenchPart> streetBenches = new ArrayList<>();
    public final List<GateLocation> gateLocations = new ArrayList<>();
    public final List<StreetLocation> entranceLocations = new ArrayList<>();
    private final MenController myMenController = new MenController(this);
    private MotorbikesController myMotorbikesController;

    public StreetLife(String path) {
        super(path);
    }

    public void initMap(Road[] roads, Intersection[] intersections) {
        this.roads.clear();
        this.intersections.clear();
        Collections.addAll(this.roads, roads);
        Collections.addAll(this.intersections, intersections);
        streets.clear();
        carStreetIndices.clear();
        for (int i = 0; i < roads.length; i++) {
            if (roads[i] instanceof Street) {
                streets.add((Street) roads[i]);
            } else {
                carStreetIndices.add(i);
            }
        }
    }

    public SpriteTree getActorsSpriteTree() {
        return myActorsSpriteTree;
    }

    public ArmatureFactoryCollection getArmatureFactoryCollection() {
        return myArmatureFactoryCollection;
    }

    public MenController getMenController() {
        return myMenController;
    }

    public void addBench(StreetBenchPart bench) {
        streetBenches.add(bench);
    }

    public void addGateLocation(GateLocation location) {
        gateLocations.add(location);
    }

    public void addEntranceLocation(StreetLocation location) {
        entranceLocations.add(location);
    }

    public void addActor(LandscapeActor actor) {
        getContentContainer().addChild(actor);
    }

    public void removeActor(LandscapeActor actor) {
        if (isChild(actor)) {
            getContentContainer().removeChild(actor);
        }
    }

    public boolean isChild(LandscapeActor actor) {
        return actor.parent == getContentContainer();
    }

    /**
     * The men in the street.
     */
    public List<Man> getMen() {
        ArrayList<Man> men = new ArrayList<>();
        for (DisplayObject child : getContentContainer().getChildren()) {
            if (child instanceof Man) men.add((Man) child);
        }
        return men;
    }

    /**
     * Disposes the street's actors.
     */
    public void clear() {
        for (DisplayObject child : new ArrayList<>(getContentContainer().getChildren())) {
            if (child instanceof LandscapeActor && !child.isDisposed()) child.dispose();
        }
    }

    protected MotorbikesController doCreateMotorbikesController() {
        return null;
    }

    @Override
    protected void doAttach() {
        myMotorbikesController = doCreateMotorbikesController();
    }

    @Override
    protected void doAfterAttach() {
        myMenController.start();
    }

    @Override
    protected void doDetach() {
        myMenController.stop();
        clear();
    }

    @Override
    protected void doPlay(boolean value) {
        myMenController.setPlay(value);
    }

    @Override
    protected void doDispose() {
        for (WaitArea area : waitAreas) {
            area.dispose();
        }
    }
}
