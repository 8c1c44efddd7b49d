/*
 * Builds town parts by hand under the station landscape's street life and checks how they react as
 * the looper runs, using idle and tap from StationStreetTest. setUp opens the main screen, parses
 * the parts.json test resource into a SpriteTree and moves each top-level child of its root into
 * the street life's content container, so parts built later can find their art there by name. Each
 * test then shifts the stage moment or the home weather, idles the main looper and checks
 * visibility, rotation, positions and played sounds. tearDown stops the local server and gives the
 * shared WeatherManager an empty JSON object before the next test.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static yo.activity.StationStreetTest.idle;
import static yo.activity.StationStreetTest.tap;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.gl.box.DisplayUtil;
import rs.lib.gl.sprite.SpriteTree;
import stub.server.LocalServer;
import yo.TestApp;
import yo.host.Host;
import yo.lib.gl.firstline.FirstLineHouses;
import yo.lib.gl.houses.StationLandscape;
import yo.lib.gl.scenery.GarlandLightPart;
import yo.lib.gl.scenery.GarlandSettings;
import yo.lib.gl.scenery.GroundLightPart;
import yo.lib.gl.scenery.PalmWindPart;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.HouseSmokePart;
import yo.lib.gl.town.Vehicle;
import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.creature.CreatureContext;
import yo.lib.gl.town.creature.ProfileWalkScript;
import yo.lib.gl.town.dog.Dog;
import yo.lib.gl.town.house.window.ClassicWindowBox;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.street.Intersection;
import yo.lib.gl.town.street.Road;
import yo.lib.gl.town.street.StreetLane;
import yo.lib.gl.town.street.StreetLife;
import yo.lib.model.location.Location;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.model.MomentWeather;

/**
 * Town parts that no shipped landscape creates, created under the station's street life as a
 * landscape would, over placeholder art of their own (parts.json): first-line houses, lights,
 * palms, the dog and a vehicle.
 */
@RunWith(RobolectricTestRunner.class)
public class TownPartsTest {
    private LocalServer server;
    private MainFragment fragment;
    private StationLandscape landscape;
    private StreetLife life;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
        fragment = MainFragmentTest.openMainScreen();
        landscape = (StationLandscape) fragment.getLandscape();
        life = landscape.getStreetLife();
        try (InputStream in = getClass().getResourceAsStream("/yo/lib/gl/town/parts.json")) {
            SpriteTree art = new SpriteTree(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            // The loop walks a copy of the children, so the list being walked stays unchanged even
            // if addChild takes each child off the art root as it reparents it.
            for (DisplayObject child : new ArrayList<>(art.getRoot().getChildren())) {
                life.getContentContainer().addChild(child);
            }
        }
    }

    @After
    public void tearDown() {
        server.stop();
        // WeatherManager is reached through geti and outlives the test, so anything the test set
        // on it is overwritten here rather than carried into the next test.
        WeatherManager.geti().readJson(new JSONObject());
    }

    @Test
    public void firstLineHousesSmokeAManComesOutOnTheBalconyAndACatSitsOnALitSill() {
        // An evening moment, so the night windows checked further down are already lit.
        setMoment("2026-12-21T17:30:00Z");
        FirstLineHouses houses = new FirstLineHouses();
        life.add(houses);

        // The smoke part is taken to be the first child part of the smoke house; the cast fails if
        // another part comes first.
        HouseSmokePart smoke = (HouseSmokePart) houses.smokeHouse.myChildren.get(0);
        // The first idle gives the smoke part time to emit, so a puff exists to follow; after one
        // more second it must be higher (a smaller y) and partly faded.
        idle(1000);
        DisplayObject puff = smoke.getPuffs().get(0);
        float y = puff.getY();
        idle(1000);
        assertTrue(puff.getY() < y && puff.getAlpha() < 1);

        // r sends a man out on the balcony, from 40 to 10 vector units; he goes in again later
        float vectorScale = landscape.getView().getVectorScale();
        landscape.specialEvent("r");
        Man man = (Man) ((DisplayObjectContainer) houses.balconyHouse.dob).getChildAt(0);
        // The expected screen x is the vector position times the view's vector scale, cast to int:
        // with a scale of 1.5, 40 becomes 60 and 10 becomes 15.
        assertEquals((int) (40 * vectorScale), man.getScreenX(), 0.01);
        idle(2000);
        assertEquals((int) (10 * vectorScale), man.getScreenX(), 0.01);
        assertEquals("Front", man.getManBody().getCurrentArmature().name);

        // the lit window w6 of the smoke house shows a cat rising onto its sill now and then
        DisplayObjectContainer nightWindows = (DisplayObjectContainer) DisplayUtil.findChild((DisplayObjectContainer) houses.smokeHouse.dob, "windows_night");
        // Keeps the last ClassicWindowBox among the night windows' children; if there is none, box
        // stays null and the next line throws.
        ClassicWindowBox box = null;
        for (DisplayObject child : nightWindows.getChildren()) {
            if (child instanceof ClassicWindowBox) box = (ClassicWindowBox) child;
        }
        assertTrue(box.isVisible());
        int waited = 0;
        // Polls every 500 ms for up to 22 s until the cat appears; waited records how long that
        // took, so the later idle can top it up.
        for (; waited < 22000 && box.getChildByName("SillCat") == null; waited += 500) {
            idle(500);
        }
        DisplayObject cat = box.getChildByName("SillCat");
        assertNotNull(cat);
        idle(200);
        assertEquals(20 - 8, cat.getY(), 0.01);
        // the man went in after at most ten seconds out there
        idle(Math.max(0, 11000 - waited));
        assertTrue(man.isDisposed());

        // the people of the smoke house's door room go to bed between 23 and 1
        setMoment("2026-12-21T22:50:00Z");
        // w9 is lit before the bedtime span and dark after it; the expected pattern depends on how
        // setMoment's GMT time falls in the home location's local time.
        assertTrue(nightWindows.getChildByName("w9").isVisible());
        setMoment("2026-12-22T01:10:00Z");
        assertFalse(nightWindows.getChildByName("w9").isVisible());
    }

    @Test
    public void lanternsGarlandAndGroundLightsSwitchOnAtDuskAndOffAtDawn() {
        GarlandSettings settings = new GarlandSettings();
        settings.hasGarland = true;
        // wakeTime and sleepTime give the garland its own hours, 16 to 23, which is why it alone
        // goes dark in the 23:30 check while the other two lights stay on.
        settings.wakeTime = 16;
        settings.sleepTime = 23;
        life.add(new GarlandLightPart("garland", settings));
        life.add(new GroundLightPart("groundLight"));
        DisplayObjectContainer content = life.getContentContainer();
        DisplayObject garland = DisplayUtil.findChild(content, "garland/light_mc");
        DisplayObject ground = DisplayUtil.findChild(content, "groundLight/light_mc");
        DisplayObject lantern = DisplayUtil.findChild(content, "lantern1/leftLamp/light_on");

        setMoment("2026-12-21T12:00:00Z");
        // Each list holds garland, ground light, lantern, in that order.
        assertEquals(List.of(false, false, false), List.of(garland.isVisible(), ground.isVisible(), lantern.isVisible()));
        setMoment("2026-12-21T17:30:00Z");
        assertEquals(List.of(true, true, true), List.of(garland.isVisible(), ground.isVisible(), lantern.isVisible()));
        // the garland sleeps at 23
        setMoment("2026-12-21T23:30:00Z");
        assertEquals(List.of(false, true, true), List.of(garland.isVisible(), ground.isVisible(), lantern.isVisible()));
        setMoment("2026-12-22T10:00:00Z");
        assertEquals(List.of(false, false, false), List.of(garland.isVisible(), ground.isVisible(), lantern.isVisible()));
    }

    @Test
    public void palmTreesSwayWithTheWindSpeed() {
        life.add(new PalmWindPart());
        DisplayObjectContainer palm = (DisplayObjectContainer) life.getContentContainer().getChildByName("palm1_mc");
        // Both runs use the same wind direction and change only the speed, so any difference in
        // swing comes from the speed alone.
        setWind(2);
        float[] weak = swing(palm);
        setWind(10);
        float[] strong = swing(palm);
        // leaves swing wider, and the trunk leans further, with the wind
        assertTrue(weak[0] > 0 && strong[0] > weak[0] * 2);
        assertTrue(weak[1] > 0 && strong[1] > weak[1] * 4);
    }

    @Test
    public void theDogWalksWhereItIsSentAndBarksWhenTapped() {
        Dog dog = new Dog(new CreatureContext(life));
        dog.randomise();
        // The bounds that follow fit 0.1 world units per millisecond: starting at 100, one second
        // brings the dog to about 200, within 150 to 300; the 200 units to 300 take two seconds,
        // so after three the walk has ended.
        dog.setSpeed(0.1f);
        dog.setWorldZ(785);
        dog.setWorldX(100);
        life.addActor(dog);
        // to a spot left of the wait areas, where men stand
        ProfileWalkScript walk = new ProfileWalkScript(dog);
        walk.checkTargetOnTick = true;
        walk.setTargetX(300);
        dog.runScript(walk);
        idle(1000);
        assertTrue(dog.getWorldX() > 150 && dog.getWorldX() < 300);
        idle(2000);
        assertTrue(walk.isSuccess());
        assertEquals(300, dog.getWorldX(), 0.01);
        // its coat is white or black
        float red = DisplayUtil.findChild(dog.getContainer(), "Profile/L11").getColorTransform()[0];
        // The red channel must match one of exactly two coat colours, compared as float fractions
        // of 255.
        assertTrue(red == 0xEE / 255f || red == 0x30 / 255f);

        tap(fragment, dog);
        List<String> played = fragment.getYoStage().getSoundPool().played;
        // Any of the sounds dog-05 to dog-08 passes.
        assertTrue(played.get(played.size() - 1).matches("yolib/dog-0[5-8]"));
    }

    @Test
    public void aStartedVehicleDrivesAlongItsLanePlaysItsTapSoundWhenTappedAndLeavesTheStreet() {
        // The lane's first two arguments bound the car's world z, as the check on z below relies
        // on.
        CarStreet road = new CarStreet(new StreetLane(800, 810, 2));
        life.roads.add(road);
        // The map is rebuilt from the roads list after the new road is added; no intersections are
        // given.
        life.initMap(life.roads.toArray(new Road[0]), new Intersection[0]);
        Vehicle car = new Vehicle(life, "Car", 1);
        car.tapSoundNames = new String[]{"horn"};
        car.setWheelRadius(8);
        car.randomise();
        car.randomiseLocation(true);
        car.start();
        assertTrue(life.isChild(car) && road.vehicles.contains(car));
        // Once started, the car begins at its left limit, so its screen x equals getLeft.
        assertEquals(car.getLeft(), car.getScreenX(), 0.01);
        assertTrue(car.getWorldZ() >= 800 && car.getWorldZ() <= 810);

        idle(3000);
        assertTrue(car.getScreenX() > car.getLeft() + 100);
        // After three seconds the car has settled at its preferred speed.
        assertEquals(car.getPreferredSpeed(), car.xSpeed, 1e-6);
        DisplayObject wheel = DisplayUtil.findChild(car.getContainer(), "wheel1/rotatedPart");
        assertTrue(wheel.getRotation() > 10);
        // a tap on its body, which lies above its origin
        tap(fragment, DisplayUtil.findChild(car.getContainer(), "body"));
        List<String> played = fragment.getYoStage().getSoundPool().played;
        assertEquals("yolib/horn", played.get(played.size() - 1));
        // Thirty seconds is enough for the car to pass the end of the lane; by then it is disposed
        // of and no longer listed on its road.
        idle(30000);
        assertTrue(car.isDisposed());
        assertFalse(road.vehicles.contains(car));
    }

    /**
     * The widest leaf angle and the trunk's angle over two seconds, in degrees.
     */
    private static float[] swing(DisplayObjectContainer palm) {
        // Samples the palm 40 times at 50 ms, two seconds in all; the leaf uses the largest
        // absolute rotation and the trunk the largest signed rotation, so the trunk only counts
        // leaning to the positive side. Both are converted to degrees with Math.toDegrees.
        float leaf = 0;
        float trunk = 0;
        for (int i = 0; i < 40; i++) {
            idle(50);
            leaf = Math.max(leaf, Math.abs(palm.getChildByName("leaf1").getRotation()));
            trunk = Math.max(trunk, palm.getRotation());
        }
        return new float[]{(float) Math.toDegrees(leaf), (float) Math.toDegrees(trunk)};
    }

    private void setWind(float speed) {
        Location home = Host.geti().getModel().getHomeLocation();
        MomentWeather weather = home.weather.current.weather;
        weather.wind.speed.setValue(speed);
        weather.wind.direction.setValue(270);
        // The fields are edited in place; dispatching onChange is what lets the parts that listen
        // to the current weather pick up the new wind.
        home.weather.current.onChange.dispatch(null);
    }

    private void setMoment(String time) {
        fragment.getYoStage().getStageModel().moment.setGmt(Instant.parse(time).toEpochMilli());
    }
}
