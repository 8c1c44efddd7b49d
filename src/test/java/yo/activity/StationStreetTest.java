package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.AlarmClock;
import android.view.MotionEvent;

import java.time.Duration;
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
import rs.lib.display.Point2;
import rs.lib.display.Rectangle;
import rs.lib.gl.box.BoxBounds;
import rs.lib.gl.box.DisplayUtil;
import rs.lib.time.Time;
import stub.server.LocalServer;
import yo.TestApp;
import yo.host.Host;
import yo.lib.gl.houses.StationLandscape;
import yo.lib.gl.houses.TerminalPart;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.BirdsPart;
import yo.lib.gl.stage.landscape.parts.airplane.AirplanesPart;
import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.gl.town.bench.BenchSeat;
import yo.lib.gl.town.bench.ManBenchScript;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.street.StreetLife;
import yo.lib.gl.town.train.SteamerTrain;
import yo.lib.gl.town.train.Van;
import yo.lib.gl.town.waitarea.WaitArea;
import yo.lib.model.location.Location;
import yo.lib.model.weather.WeatherManager;

/**
 * The station's street life on the main screen: its train, its people, its houses at night and
 * its clock, the flyers of its sky, and the special events q, w and e.
 */
@RunWith(RobolectricTestRunner.class)
public class StationStreetTest {
    private LocalServer server;
    private MainFragment fragment;
    private StationLandscape landscape;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
        fragment = MainFragmentTest.openMainScreen();
        landscape = (StationLandscape) fragment.getLandscape();
    }

    @After
    public void tearDown() {
        server.stop();
        WeatherManager.geti().readJson(new JSONObject());
    }

    @Test
    public void aGoodsTrainComesInFromTheRightWithItsVansAndQSendsAnother() {
        List<SteamerTrain> trains = trains();
        assertEquals(1, trains.size());
        SteamerTrain train = trains.get(0);
        // the vans as the train part loads them: two of coal, the well's tank with its logo, a
        // tank, one of sand and an empty one
        List<String> loads = new ArrayList<>();
        for (DisplayObject van : train.getContainer().getChildren()) {
            if (van instanceof Van) {
                DisplayObjectContainer content = ((Van) van).getContainer();
                String load = content.getChildByName("coal") != null ? "coal" : content.getChildByName("sand") != null ? "sand"
                        : content.getChildByName("tank") != null ? "tank" : "empty";
                DisplayObjectContainer tank = (DisplayObjectContainer) content.getChildByName("tank");
                loads.add(tank != null && tank.getChildren().size() == 2 ? "well tank" : load);
            }
        }
        assertEquals(List.of("coal", "coal", "well tank", "tank", "sand", "empty"), loads);

        // it comes in at the right edge of the land, and drives out to the left
        float x = train.getX();
        assertTrue(x <= landscape.getLand().getWidth() && x > landscape.getLand().getWidth() - 100);
        idle(10000);
        assertEquals(x - 0.08f * 10000, train.getX(), 20);
        idle(35000);
        assertTrue(train.getX() + (471 + 6 * 257.2f) * landscape.getView().getVectorScale() < 0);

        landscape.specialEvent("q");
        assertEquals(2, trains().size());
    }

    @Test
    public void menWaitWalkOutOfDoorsAndSitOnBenchesAndWAndEResetTheStreetAndSendAManToABench() {
        dry();
        StreetLife life = landscape.getStreetLife();
        // the wait areas are full: two men stand in each (a passer-by may walk by them)
        List<Man> waiting = life.getMen();
        for (WaitArea area : life.waitAreas) {
            assertTrue(menBetween(waiting, area.getX1() - 40, area.getX2() + 40) >= 2);
        }
        // w clears the street and fills the wait areas again
        landscape.specialEvent("w");
        List<Man> men = life.getMen();
        assertEquals(4, men.size());
        for (Man man : waiting) {
            assertTrue(man.isDisposed());
        }

        // e sends a man out of the terminal's left door to a seat of the second bench
        Door door = landscape.getHouseLine().getTerminal().getLeftDoor();
        landscape.specialEvent("e");
        assertTrue(door.isOpened() && door.isBusy());
        Man man = (Man) door.getCurrentMc().getChildAt(0);
        idle(700);
        assertTrue(life.isChild(man));
        assertFalse(door.isOpened() || door.isBusy());
        float x = man.getWorldX();
        idle(500);
        assertTrue(man.getWorldX() != x);
        idle(5000);
        BenchSeat seat = seatOf(man);
        assertNotNull(seat);
        assertSame(landscape.getStreetLife().streetBenches.get(1), seat.bench);
        assertTrue(man.script instanceof ManBenchScript);
        assertEquals("SitFront", man.getManBody().getCurrentArmature().name);
        assertEquals(seat.getX(), man.getWorldX(), 0.01);

        // when it rains he stands up within ten seconds and walks on
        Location home = Host.geti().getModel().getHomeLocation();
        home.weather.current.weather.sky.precipitation.mode = "rain";
        home.weather.current.onChange.dispatch(null);
        idle(10500);
        assertNull(seatOf(man));
        assertNull(seat.man);
        assertTrue(man.isDisposed() || !(man.script instanceof ManBenchScript));
    }

    @Test
    public void atNightTheWindowsLightAndTheClockShowsTheLocalTimeTapsOpenDoorsAndSwitchLights() throws Exception {
        // a winter evening in London, then the small hours
        DisplayObjectContainer house1 = (DisplayObjectContainer) MainFragmentTest.findPart(landscape.getRootPart(), "house1").dob;
        setMoment("2026-12-21T17:30:00Z");
        assertTrue(DisplayUtil.findChild(house1, "windows_night/w3").isVisible());
        assertFalse(DisplayUtil.findChild(house1, "windows_day/w3").isVisible());
        // the rooms of w1 and w2 are empty
        assertFalse(DisplayUtil.findChild(house1, "windows_night/w1").isVisible());
        assertClock();

        // a tap on a lit window switches its light off, with a click
        DisplayObjectContainer w3 = (DisplayObjectContainer) DisplayUtil.findChild(house1, "windows_night/w3");
        tap(fragment, w3);
        assertFalse(w3.isVisible());
        assertEquals("yolib/light_switch_1", lastSound());
        // a tap on a door opens it
        Door door = landscape.getHouseLine().getTerminal().getMiddleDoor();
        tap(fragment, door.getCurrentMc());
        assertTrue(door.isOpened());
        assertEquals("yolib/door_open-02", lastSound());
        // its panels slide open
        idle(400);
        assertEquals(100, door.getController().getMaxAngle(), 0);
        assertTrue(door.getController().isOpen());

        setMoment("2026-12-22T03:10:00Z");
        assertFalse(DisplayUtil.findChild(house1, "windows_night/w3").isVisible());
        assertTrue(DisplayUtil.findChild(house1, "windows_day/w3").isVisible());
        assertClock();
    }

    @Test
    public void aTapOnTheClockOpensTheAlarmClock() {
        tap(fragment, (DisplayObjectContainer) MainFragmentTest.findPart(landscape.getRootPart(), "clock").dob);
        Intent intent = shadowOf(fragment.getActivity()).getNextStartedActivity();
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, intent.getAction());
    }

    @Test
    public void recreatingTheScreenWhileAManStandsInADoorTakesHimAwayAndClosesIt() {
        Door door = landscape.getHouseLine().getTerminal().getLeftDoor();
        // w frees the benches, e sends a man out of the door to one
        landscape.specialEvent("w");
        landscape.specialEvent("e");
        Man man = (Man) door.getCurrentMc().getChildAt(0);
        fragment.getActivity().recreate();
        idle(0);
        assertTrue(man.isDisposed());
        assertFalse(door.isOpened() || door.isAttached());
    }

    @Test
    public void birdsAnAirplaneAndBalloonsCrossTheSky() {
        LandscapePart root = landscape.getRootPart();
        BirdsPart birds = (BirdsPart) MainFragmentTest.findPart(root, "birds");
        DisplayObjectContainer airplanes = (DisplayObjectContainer) MainFragmentTest.findPart(root, "airplanes").dob;
        DisplayObjectContainer balloons = (DisplayObjectContainer) landscape.balloonsPart.dob;
        // a crow flock over the horizon, and a balloon that rises from the ground
        DisplayObjectContainer flock = (DisplayObjectContainer) birds.dob;
        assertEquals(BirdsPart.FLOCK_SIZE, flock.getChildren().size());
        DisplayObject crow = flock.getChildAt(0);
        float horizon = landscape.getLand().getSkyHorizonLevel();
        assertEquals(horizon - birds.getVectorHeight() * landscape.getView().getVectorScale(), crow.getY(), BirdsPart.SPACING);
        DisplayObject balloon = balloons.getChildAt(0);
        float x = crow.getX();
        float y = balloon.getY();
        assertTrue(y <= landscape.balloonsPart.getGroundLevel());
        idle(1000);
        assertEquals(BirdsPart.SPEED * 1000, Math.abs(crow.getX() - x), 5);
        assertEquals(BalloonsPart.RISE_SPEED * 1000, y - balloon.getY(), 1);

        // an airplane now and then, at a height in its range above the horizon
        idle((long) AirplanesPart.PAUSE_RANGE_MS.getMax());
        DisplayObject airplane = airplanes.getChildAt(0);
        float height = (horizon - airplane.getY()) / landscape.getView().getVectorScale();
        assertTrue(height >= 500 && height <= 980);
        x = airplane.getX();
        idle(1000);
        assertEquals(AirplanesPart.SPEED * 1000, Math.abs(airplane.getX() - x), 2);
    }

    @Test
    public void aBalloonRisesUntilItHasLeftTheTopOfTheUprightScreen() {
        DisplayObjectContainer balloons = (DisplayObjectContainer) landscape.balloonsPart.dob;
        DisplayObject balloon = balloons.getChildAt(0);
        // the sky shows above the land's top
        assertTrue(fragment.getSurface().getHeight() > fragment.getSurface().getWidth() && landscape.getLand().getY() > 0);
        float speed = BalloonsPart.RISE_SPEED * landscape.getLand().getScale();
        Rectangle shown = hitArea(balloon);
        idle((long) (balloon.localToGlobal(new Point2(0, shown.getY() + shown.getHeight())).getY() / speed) - 500);
        assertSame(balloons, balloon.parent);
        idle(1000);
        assertFalse(balloons.getChildren().contains(balloon));
    }

    @Test
    public void flyersLaunchedByDayAreDarkerAtNight() {
        LandscapePart root = landscape.getRootPart();
        setMoment("2026-06-21T12:00:00Z");
        idle((long) AirplanesPart.PAUSE_RANGE_MS.getMax());
        DisplayObjectContainer balloons = (DisplayObjectContainer) landscape.balloonsPart.dob;
        DisplayObject[] flyers = {((DisplayObjectContainer) MainFragmentTest.findPart(root, "birds").dob).getChildAt(0),
                ((DisplayObjectContainer) MainFragmentTest.findPart(root, "airplanes").dob).getChildAt(0),
                balloons.getChildAt(balloons.getChildren().size() - 1)};
        float[][] byDay = new float[3][];
        for (int i = 0; i < 3; i++) byDay[i] = flyers[i].getColorTransform().clone();
        setMoment("2026-06-21T00:00:00Z");
        for (int i = 0; i < 3; i++) {
            for (int c = 0; c < 3; c++) assertTrue(flyers[i].getColorTransform()[c] < byDay[i][c]);
        }
    }

    // the hands sweep to a new time in 600 ms of the wall clock, and end within a degree of it
    private void assertClock() throws InterruptedException {
        Thread.sleep(650);
        idle(50);
        long local = fragment.getYoStage().getStageModel().moment.getLocalTime();
        DisplayObjectContainer clock = (DisplayObjectContainer) MainFragmentTest.findPart(landscape.getRootPart(), "clock").dob;
        assertSame(TerminalPart.class, MainFragmentTest.findPart(landscape.getRootPart(), "terminal").getClass());
        assertEquals(Time.hoursOfDay(local) * 30 * Math.PI / 180, clock.getChildByName("hour_handle").getRotation(), 0.02);
        assertEquals((int) Time.minutesOfHour(local) * 6 * Math.PI / 180, clock.getChildByName("minute_handle").getRotation(), 0.02);
    }

    private List<SteamerTrain> trains() {
        List<SteamerTrain> trains = new ArrayList<>();
        for (DisplayObject child : landscape.getStreetLife().getContentContainer().parent.getChildren()) {
            if (child instanceof SteamerTrain) trains.add((SteamerTrain) child);
        }
        return trains;
    }

    private BenchSeat seatOf(Man man) {
        for (var bench : landscape.getStreetLife().streetBenches) {
            for (BenchSeat seat : bench.seats) {
                if (seat.man == man) return seat;
            }
        }
        return null;
    }

    private static int menBetween(List<Man> men, float x1, float x2) {
        int count = 0;
        for (Man man : men) {
            if (man.getWorldX() >= x1 && man.getWorldX() <= x2) count++;
        }
        return count;
    }

    private void dry() {
        Location home = Host.geti().getModel().getHomeLocation();
        home.weather.current.weather.sky.precipitation.mode = "no";
        home.weather.current.weather.temperature.setValue(15);
        home.weather.current.onChange.dispatch(null);
    }

    private void setMoment(String time) {
        fragment.getYoStage().getStageModel().moment.setGmt(Instant.parse(time).toEpochMilli());
    }

    private String lastSound() {
        List<String> played = fragment.getYoStage().getSoundPool().played;
        return played.get(played.size() - 1);
    }

    /**
     * A finger's tap on the main screen's surface, over the target's hit rect (or what it shows):
     * at its middle, or else at the first point of a grid over it where none of the street's men,
     * who walk about at random, stands; while men stand all over it, a little later.
     */
    static void tap(MainFragment fragment, DisplayObject target) {
        float[] at = {.5f, .25f, .75f, .1f, .9f};
        for (int tries = 0; tries < 20; tries++, idle(500)) {
            List<Man> men = ((StationLandscape) fragment.getLandscape()).getStreetLife().getMen();
            Rectangle r = hitArea(target);
            for (float fy : at) {
                for (float fx : at) {
                    Point2 p = target.localToGlobal(new Point2(r.getX() + r.getWidth() * fx, r.getY() + r.getHeight() * fy));
                    if (men.stream().anyMatch(man -> man.isWorldVisible() && hitArea(man).contains(man.globalToLocal(p).getX(), man.globalToLocal(p).getY()))) {
                        continue;
                    }
                    for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                        fragment.getSurface().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p.getX(), p.getY(), 0));
                    }
                    return;
                }
            }
        }
        throw new AssertionError("men stand all over " + target.name);
    }

    private static Rectangle hitArea(DisplayObject ob) {
        return ob.getHitRect() != null ? ob.getHitRect() : BoxBounds.createRect(ob);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
