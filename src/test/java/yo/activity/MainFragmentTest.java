/*
 * Robolectric tests of the main screen against a local stub server started for each test.
 * openMainScreen builds the launcher and waits until a landscape is attached and the home's
 * current and forecast weather are in. Each test then changes the stage model's moment, the home's
 * weather, the organizer's result or whether the server is up, and checks the display tree. The
 * home, choose and pick helpers set the home location and hand a landscape id back through the
 * organizer's activity result, and findPart searches the landscape part tree by display object
 * name. Tests that stop the server start a new one and point the app at it. tearDown stops the
 * current server, resets the weather manager and the fixed time, and clears the home's chosen
 * landscape.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import android.os.SystemClock;
import android.text.format.DateFormat;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.gl.box.DisplayUtil;
import rs.lib.gl.ui.Button;
import rs.lib.pixi.FadeDisplay;
import rs.lib.pixi.Sprite;
import rs.lib.TimeSystem;
import rs.lib.time.Time;
import rs.lib.time.TimeFormat;
import stub.server.LocalServer;
import yo.TestApp;
import yo.app.R;
import yo.host.Host;
import yo.lib.gl.houses.StationLandscape;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;
import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.ui.TemperatureIndicator;
import yo.lib.gl.ui.TimeIndicator;
import yo.lib.gl.ui.weather.WeatherStatePanel;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.server.LandscapeServer;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.model.MomentWeather;
import yo.skyeraser.activity.SkyEraserActivity;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {
    /**
     * Place id used for the home in London; home and the time zone test also put it last in the
     * location's path.
     */
    private static final String LONDON = "2643743";
    /**
     * Reassigned by tests that stop the server and start a new one, so tearDown always stops the
     * current one.
     */
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        // Started before any activity is built, since the main screen loads weather and landscapes
        // as it opens.
        server = TestApp.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
        // The weather manager outlives the test, so it is read again from an empty JSON object to
        // keep this test's weather from carrying over.
        WeatherManager.geti().readJson(new JSONObject());
        // Some tests fix the clock; it is set back to 0 for the next test.
        Time.setFixedTime(0);
        // a landscape chosen here is on this test's server
        LocationInfo home = Host.geti().getModel().getHomeLocation().getInfo();
        // The home may have no info yet; in that case there is no landscape id to clear.
        if (home != null) {
            home.setLandscapeId(null);
            home.apply();
        }
    }

    /**
     * Starts the launcher and waits until the landscape is shown and the home's current and
     * forecast weather are in.
     */
    static MainFragment openMainScreen() throws InterruptedException {
        // setup runs the activity through create, start and resume before the wait.
        return openMainScreen(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /**
     * Taking the controller lets a caller keep it, so that it can pause, stop and destroy the
     * activity later.
     */
    static MainFragment openMainScreen(ActivityController<MainActivity> launcher) throws InterruptedException {
        MainActivity activity = launcher.get();
        MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        Location home = Host.geti().getModel().getHomeLocation();
        // The landscape must be attached, not just set, and the home needs current weather plus at
        // least one forecast interval, which later tests read.
        TestApp.waitUntil(() -> fragment.getLandscape() != null && fragment.getLandscape().getRootPart().isAttached
                && home.weather.current.weather.have && !home.weather.forecast.getIntervals().isEmpty());
        // Idling 100 ms runs the main-looper tasks posted after the loads, such as indicator text
        // updates, before the test reads the display.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return fragment;
    }

    @Test
    public void theMainScreenOpensWithTheStationLandscapeFittedToTheViewport() throws Exception {
        MainFragment fragment = openMainScreen();
        StationLandscape landscape = (StationLandscape) fragment.getLandscape();
        int width = fragment.getSurface().getWidth();
        int height = fragment.getSurface().getHeight();
        assertTrue(width > 0 && height > 0);

        // the land is as wide as the viewport, its bottom on the viewport's bottom
        LandPart land = landscape.getLand();
        // The station's land is 1280 wide, and a scale of viewport width / 1280 makes it span the
        // viewport: a 640-wide surface gives 0.5.
        assertEquals(1280, land.getWidth());
        assertEquals(width / 1280f, land.getScale(), 1e-4);
        // Y puts the land's bottom on the viewport's bottom. For height 480 and scale 0.5 the land
        // is 640 tall, so y = (int)(480 - 640) = -160.
        assertEquals((int) (height - 1280 * land.getScale()), land.getY());
        // The part's scale must also be applied to its display object, not kept only on the part.
        assertEquals(land.getScale(), land.dob.getScaleX(), 1e-4);

        // the parts are bound to the season's art by name
        DisplayObjectContainer view = (DisplayObjectContainer) landscape.getChildByName("landscape.view");
        assertNotNull(view.getChildByName("sky"));
        // land/seasonBook is a path of child names; the season book's first child holds the art
        // that the parts are bound to.
        DisplayObjectContainer seasonBook = (DisplayObjectContainer) DisplayUtil.findChild(view, "land/seasonBook");
        DisplayObjectContainer art = (DisplayObjectContainer) seasonBook.getChildAt(0);
        for (String name : new String[]{"hillLeft", "hillRight", "hillFar", "river", "windTurbineBig", "windTurbineSmall", "asphalt", "rails", "tunnelFront", "tunnelBack", "station"}) {
            DisplayObject dob = art.getChildByName(name);
            assertNotNull(name, dob);
            // Each part's display object must be the very child of that name in the art, not a
            // copy.
            assertSame(name, dob, findPart(landscape.getRootPart(), name).dob);
        }
        // each shape is filled with its colour: the river is blue
        assertEquals(0x4070b0, DisplayUtil.findChild((DisplayObjectContainer) art.getChildByName("river"), "body").getColor());
        // parts without art get their own container, before their anchor
        assertEquals(art.getChildren().indexOf(art.getChildByName("streetLife")) - 2, art.getChildren().indexOf(art.getChildByName("birds")));
    }

    @Test
    public void movingTheMomentFromDayToNightDarkensTheLandscape() throws Exception {
        MainFragment fragment = openMainScreen();
        YoStageModel model = fragment.getYoStage().getStageModel();
        LandscapePart root = fragment.getLandscape().getRootPart();
        DisplayObject hill = findPart(root, "hillLeft").dob;
        DisplayObject wheel = DisplayUtil.findChild((DisplayObjectContainer) findPart(root, "windTurbineBig").dob, "wheel");
        DisplayObject sky = findPart(root, "sky").dob;

        // London at noon and at midnight of midsummer's day
        model.moment.setGmt(Instant.parse("2026-06-21T12:00:00Z").toEpochMilli());
        // The day arrays are cloned so they keep their values when the moment changes.
        float[] hillByDay = hill.getColorTransform().clone();
        float[] wheelByDay = wheel.getColorTransform().clone();
        float[] skyByDay = sky.getColorTransform().clone();
        // The sun above 10° confirms day before the switch.
        assertTrue(model.astro.sunMoonState.sun.elevation > 10);
        model.moment.setGmt(Instant.parse("2026-06-21T00:00:00Z").toEpochMilli());
        // Below -6° the sun is past civil twilight, so the night colouring applies.
        assertTrue(model.astro.sunMoonState.sun.elevation < -6);
        // The first three entries of each transform must all drop, compared one by one with the
        // day values.
        for (int i = 0; i < 3; i++) {
            assertTrue(hill.getColorTransform()[i] < hillByDay[i]);
            assertTrue(wheel.getColorTransform()[i] < wheelByDay[i]);
            assertTrue(sky.getColorTransform()[i] < skyByDay[i]);
        }
        // the farther, the hazier
        assertTrue(wheel.getColorTransform()[4] > hill.getColorTransform()[4]);
        // The time indicator follows the stage's moment, not the clock: it shows the moment
        // formatted with the app's time format.
        assertEquals(TimeSystem.getInstance().getTimeFormat().format(Instant.parse("2026-06-21T00:00:00Z").toEpochMilli()), timeText(fragment));
    }

    @Test
    public void precipitationShowsThePrecipitationBoxAndWindTurnsTheTurbines() throws Exception {
        MainFragment fragment = openMainScreen();
        Landscape landscape = fragment.getLandscape();
        Location home = Host.geti().getModel().getHomeLocation();
        MomentWeather weather = home.weather.current.weather;
        weather.sky.precipitation.mode = "snow";
        weather.sky.precipitation.intensity = "heavy";
        weather.wind.speed.setValue(6);
        weather.wind.direction.setValue(270);
        // The fields are set directly on the weather, so the landscape sees the change only once
        // onChange is dispatched.
        home.weather.current.onChange.dispatch(null);

        DisplayObjectContainer box = (DisplayObjectContainer) landscape.getChildByName("precipiBox");
        assertTrue(box.isVisible());
        // Heavy snow fills the snow container with 160 flakes; light snow gives 40, a quarter of
        // that.
        assertEquals(160, ((DisplayObjectContainer) box.getChildByName("snow")).getChildren().size());
        // the snow lightens: fewer flakes
        weather.sky.precipitation.intensity = "light";
        home.weather.current.onChange.dispatch(null);
        assertEquals(40, ((DisplayObjectContainer) box.getChildByName("snow")).getChildren().size());
        // wind from the west turns the wheels clockwise, at wind² degrees a second
        DisplayObject wheel = DisplayUtil.findChild((DisplayObjectContainer) findPart(landscape.getRootPart(), "windTurbineBig").dob, "wheel");
        float angle = wheel.getRotation();
        long start = SystemClock.uptimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        float turned = wheel.getRotation() - angle;
        // At speed 6 the rate is 6² = 36 degrees a second, converted to radians. Over the measured
        // elapsed time of about 1000 ms, that is 36·π/180 ≈ 0.628 radians, within 0.05.
        assertEquals(36 * Math.PI / 180 * (SystemClock.uptimeMillis() - start) / 1000, turned, 0.05);

        weather.sky.precipitation.mode = "no";
        weather.wind.direction.setValue(90);
        home.weather.current.onChange.dispatch(null);
        // Mode "no" hides the precipitation box.
        assertFalse(box.isVisible());
        angle = wheel.getRotation();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // With the wind from the east, the rotation decreases: the opposite turn to the west wind.
        assertTrue(wheel.getRotation() < angle);
    }

    @Test
    public void theIndicatorsShowTheHomesTimeAndTemperatureAndTheWeatherState() throws Exception {
        MainFragment fragment = openMainScreen();
        Location home = Host.geti().getModel().getHomeLocation();
        // the server's London is in UTC
        TimeFormat format = TimeSystem.getInstance().getTimeFormat();
        String now = format.format(Time.now());
        if (!now.equals(timeText(fragment))) {
            // the minute turned meanwhile
            now = format.format(Time.now());
            assertEquals(now, timeText(fragment));
        }
        // a switch to 12-hour time widens the time indicator
        TimeIndicator timeIndicator = (TimeIndicator) fragment.getYoStage().getChildByName("timeIndicator");
        // The width is read in 24-hour mode first; 12-hour mode must then give a wider indicator.
        TimeSystem.getInstance().setIs24Hour(true);
        float width24 = timeIndicator.getWidth();
        TimeSystem.getInstance().setIs24Hour(false);
        assertTrue(timeIndicator.getWidth() > width24);
        // Restores the setting from the system's format for this context.
        TimeSystem.getInstance().setIs24Hour(DateFormat.is24HourFormat(fragment.getContext()));
        float temperature = home.weather.current.weather.temperature.getValue();
        // The expected text rounds the temperature and adds + only above zero: 12.6 gives "+13°",
        // -0.4 gives "0°" and -3.2 gives "-3°".
        String expected = (Math.round(temperature) > 0 ? "+" : "") + Math.round(temperature) + "°";
        TemperatureIndicator temperatureIndicator = (TemperatureIndicator) fragment.getYoStage().getChildByName("TemperatureIndicator");
        assertEquals(expected, temperatureIndicator.getTxt().getText());
        // Both texts must be among the surface's visible texts, not merely set on their labels.
        List<String> texts = fragment.getSurface().getVisibleTexts();
        assertTrue(texts.toString(), texts.contains(timeText(fragment)) && texts.contains(expected));
        // at a later moment, the forecast's temperature then
        WeatherInterval later = home.weather.forecast.getIntervals().get(2);
        fragment.getYoStage().getStageModel().moment.setGmt(later.getStart() + 1000);
        // The + and ° are stripped, so the indicator's number can be compared with the interval's
        // rounded temperature.
        assertEquals(Math.round(later.getWeather().temperature.getValue()), Integer.parseInt(temperatureIndicator.getTxt().getText().replace("°", "").replace("+", "")));
        fragment.getYoStage().getStageModel().moment.setGmt(0);

        // a reload shows its progress, then when the weather was updated, for 3 s
        WeatherStatePanel panel = (WeatherStatePanel) fragment.getYoStage().getChildByName("weatherStatePanel");
        // The first row of the panel holds the state label at index 0 and the reload button at
        // index 1.
        DisplayObjectContainer row = (DisplayObjectContainer) panel.getContent().getChildAt(0);
        Button label = (Button) row.getChildAt(0);
        home.weather.loadWeather(true);
        // Runs main-looper tasks one at a time, at most 20, stopping once the progress text shows,
        // so it is caught before the finished load replaces it.
        for (int i = 0; i < 20 && !label.getLabel().getText().equals("Updating weather..."); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals("Updating weather...", label.getLabel().getText());
        TestApp.waitUntil(() -> label.getLabel().getText().equals("Updated just now"));
        // 500 ms lets the new text reach the surface; the further 3 s is how long the "just now"
        // notice lasts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(fragment.getSurface().getVisibleTexts().contains("Updated just now"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(fragment.getSurface().getVisibleTexts().contains("Updated just now"));

        // a reload that fails shows the error, and the reload button
        server.stop();
        home.weather.loadWeather(true);
        MomentModel momentModel = fragment.getYoStage().getStageModel().momentModel;
        TestApp.waitUntil(() -> momentModel.weather.getError() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The panel shows the error's own message.
        assertTrue(fragment.getSurface().getVisibleTexts().contains(momentModel.weather.getError().message));
        // The row's second child, the reload button, is visible after the failure.
        assertTrue(row.getChildAt(1).isVisible());
    }

    @Test
    public void aTapOnTheWeatherPanelsReloadButtonAfterAFailedLoadLoadsTheWeatherAgain() throws Exception {
        MainFragment fragment = openMainScreen();
        MomentModel momentModel = fragment.getYoStage().getStageModel().momentModel;
        server.stop();
        Host.geti().getModel().getHomeLocation().weather.loadWeather(true);
        TestApp.waitUntil(() -> momentModel.weather.getError() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // the server is back
        server = LocalServer.start();
        TestApp.setServerUrl(server.getUrl());
        WeatherStatePanel panel = (WeatherStatePanel) fragment.getYoStage().getChildByName("weatherStatePanel");
        // Taps the row's second child, the reload button, using StationStreetTest's tap helper.
        StationStreetTest.tap(fragment, ((DisplayObjectContainer) panel.getContent().getChildAt(0)).getChildAt(1));
        // The reload counts as done once the error is gone and the location holds no weather task.
        TestApp.waitUntil(() -> momentModel.weather.getError() == null && momentModel.location.weather.getWeatherTask() == null);
    }

    @Test
    public void aWeatherAnswerThatIsNotJsonShowsThePanelsError() throws Exception {
        MainFragment fragment = openMainScreen();
        // a sign-in page of a network answers every address with HTML
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", exchange -> {
            // A length of 0 sends a chunked body of any length.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("<html>Sign in</html>".getBytes(StandardCharsets.UTF_8));
            }
        });
        page.start();
        try {
            // Points the app at this page, so the weather request gets HTML back.
            TestApp.setServerUrl("http://127.0.0.1:" + page.getAddress().getPort() + "/");
            Host.geti().getModel().getHomeLocation().weather.loadWeather(true);
            MomentModel momentModel = fragment.getYoStage().getStageModel().momentModel;
            TestApp.waitUntil(() -> momentModel.weather.getError() != null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // The error id is the exception's class name, and the panel shows "Not JSON" for it.
            assertEquals("org.json.JSONException", momentModel.weather.getError().id);
            assertTrue(fragment.getSurface().getVisibleTexts().contains("Not JSON"));
        } finally {
            // Stopped in finally, with no delay, even when an assertion fails.
            page.stop(0);
        }
    }

    @Test
    public void theHomesInfoDownloadedAgainWithANewTimeZoneMovesTheTimeToThatZone() throws Exception {
        // kept from an earlier start, when the server gave the home another zone
        JSONObject node = new JSONObject().put("id", LONDON).put("name", "London").put("path", "2635167/6269131/" + LONDON).put("latitude", "51.5").put("longitude", "0").put("e_time_zone", "+09:00");
        // Put into the collection before the activity is built, so the home starts with the +09:00
        // zone.
        LocationInfoCollection.geti().put(new LocationInfo(new ServerLocationInfo(node)));
        LocationManager manager = Host.geti().getModel().getLocationManager();
        // A fixed home id makes this place the home, rather than one found by IP.
        manager.setFixedHomeId(LONDON);
        MainFragment fragment = openMainScreen();
        long noon = Instant.parse("2026-06-21T12:00:00Z").toEpochMilli();
        fragment.getYoStage().getStageModel().moment.setGmt(noon);
        TimeFormat format = TimeSystem.getInstance().getTimeFormat();
        // At UTC noon, a +09:00 zone shows noon plus 9 hours, formatted with the app's format.
        assertEquals(format.format(Time.plusHours(noon, 9)), timeText(fragment));

        // the server's London is in UTC
        new LocationInfoDownloadTask(new ServerLocationInfoRequest(LONDON), manager).start();
        // Once the info is downloaded again, the time shows plain UTC noon.
        TestApp.waitUntil(() -> format.format(noon).equals(timeText(fragment)));
    }

    /**
     * Makes the place with this id, in London, the home, with this landscape chosen for it.
     */
    private static void home(String id, String landscapeId) throws Exception {
        JSONObject node = new JSONObject().put("id", id).put("name", "London").put("path", "2635167/6269131/" + id).put("latitude", "51.5").put("longitude", "0");
        // put returns the stored info, on which the landscape id is set; null means no landscape
        // is chosen.
        LocationInfoCollection.geti().put(new LocationInfo(new ServerLocationInfo(node))).setLandscapeId(landscapeId);
        Host.geti().getModel().getLocationManager().setFixedHomeId(id);
    }

    /**
     * Hands a pick back to the launcher as the organizer does, and waits until it shows.
     */
    private static Landscape pick(MainFragment fragment, String landscapeId) throws Exception {
        Landscape old = fragment.getLandscape();
        choose(fragment, landscapeId);
        // The old landscape is kept, so the wait can end on a different landscape that is
        // attached; the old one must then be disposed.
        TestApp.waitUntil(() -> fragment.getLandscape() != old && fragment.getLandscape() != null && fragment.getLandscape().getRootPart().isAttached);
        assertTrue(old.isDisposed());
        assertEquals(landscapeId, fragment.getLandscape().info.getId());
        return fragment.getLandscape();
    }

    /**
     * Picks the landscape in the organizer, which hands it back to the launcher.
     */
    private static void choose(MainFragment fragment, String landscapeId) {
        MainActivity activity = fragment.getMainActivity();
        // The landscapes item starts the organizer for a result. Its intent is taken, and
        // RESULT_OK with the id in the landscapeId extra is fed back to the launcher.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.landscapes));
        Intent organizer = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(organizer, Activity.RESULT_OK, new Intent().putExtra("landscapeId", landscapeId));
    }

    private static Sprite landSprite(Landscape landscape, String name) {
        // Looks up a direct child of the land's display object by name; the result is null when no
        // child has that name, which the tests below rely on.
        return (Sprite) ((DisplayObjectContainer) landscape.getLand().dob).getChildByName(name);
    }

    @Test
    public void aLandscapePickedInTheOrganizerShowsAtOnce() throws Exception {
        home(LONDON, null);
        MainFragment fragment = openMainScreen();
        assertTrue(fragment.getLandscape() instanceof StationLandscape);

        // a server landscape, its photo from the server in the land
        Landscape landscape = pick(fragment, LandscapeServer.resolvePhotoLandscapeUrl("lake-v2"));
        assertTrue(landscape instanceof PhotoLandscape);
        assertEquals("lake", landscape.info.getManifest().getName());
        assertTrue(landscape.getView() instanceof PhotoLandscapeView);
        // The photo sprite is 1000 by 750, the size then checked against the land.
        assertEquals(1000, landSprite(landscape, "photo").getWidth(), 0);
        assertEquals(750, landSprite(landscape, "photo").getHeight(), 0);
        assertCoversTheLand(landscape, 1000, 750);

        // an own landscape made by the editor from a photo, its photo and mask from the file
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A blank 40×30 bitmap is written as a JPEG to be the editor's photo.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent edit = new Intent(SkyEraserActivity.ACTION_OPEN_NEW_PHOTO, Uri.fromFile(photo));
        // The editor opens on the new photo; naming it and pressing the button finishes it, with
        // the new landscape's URI as its result data.
        SkyEraserActivity editor = Robolectric.buildActivity(SkyEraserActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.title)).setText("Mine");
        editor.findViewById(R.id.button).performClick();
        TestApp.waitUntil(editor::isFinishing);
        // The result URI is used as the landscape id.
        landscape = pick(fragment, shadowOf(editor).getResultIntent().getData().toString());
        assertTrue(landscape instanceof PhotoLandscape);
        assertEquals("Mine", landscape.info.getManifest().getName());
        assertEquals(40, landSprite(landscape, "photo").getWidth(), 0);
        // The photo is masked by the mask sprite itself.
        assertSame(landSprite(landscape, "mask"), landSprite(landscape, "photo").mask);
        assertCoversTheLand(landscape, 40, 30);

        // the station, which the organizer then highlights
        assertTrue(pick(fragment, MainFragment.STATION_ID) instanceof StationLandscape);
        fragment.getMainActivity().onOptionsItemSelected(new RoboMenuItem(R.id.landscapes));
        // The organizer is started with the current landscape's id in its intent.
        assertEquals(MainFragment.STATION_ID, shadowOf(fragment.getMainActivity()).getNextStartedActivityForResult().intent.getStringExtra("landscapeId"));

        // a built-in landscape that the code does not have gives the station
        home(LONDON, "com.yowindow.village");
        // A new launcher reads the new home, and the unknown built-in id gives the station.
        assertTrue(openMainScreen().getLandscape() instanceof StationLandscape);
    }

    /**
     * The land is the view's size times the vector scale, and the photo and its mask cover it.
     */
    private static void assertCoversTheLand(Landscape landscape, int width, int height) {
        LandPart land = landscape.getLand();
        float vectorScale = landscape.getView().getVectorScale();
        // (int) truncates: width 40 at vector scale 1.5 gives 60, and width 1000 at 0.333 gives
        // 333.
        assertEquals((int) (width * vectorScale), land.getWidth());
        assertEquals((int) (height * vectorScale), land.getHeight());
        for (String name : new String[]{"photo", "mask"}) {
            Sprite sprite = landSprite(landscape, name);
            // A missing photo or mask sprite is skipped.
            if (sprite != null) {
                // A sprite's size times its scale must match the land's size within 0.01.
                assertEquals(land.getWidth(), sprite.getWidth() * sprite.getScaleX(), 0.01);
                assertEquals(land.getHeight(), sprite.getHeight() * sprite.getScaleY(), 0.01);
            }
        }
    }

    @Test
    public void aPickThatFailedOpensWhenPickedAgainAndALandscapeReplacedWhileLoadingIsDisposed() throws Exception {
        home(LONDON, null);
        MainFragment fragment = openMainScreen();
        String id = LandscapeServer.resolvePhotoLandscapeUrl("lake-2");
        // the server is down: the pick shows nothing
        server.stop();
        choose(fragment, id);
        // With the server down, the pick leaves no landscape at all.
        assertNull(fragment.getLandscape());
        // once it is back, the same pick, made again, opens
        server = LocalServer.start();
        TestApp.setServerUrl(server.getUrl());
        // Each poll picks again and then checks whether that pick opened.
        TestApp.waitUntil(() -> {
            choose(fragment, id);
            return fragment.getLandscape() != null && fragment.getLandscape().getRootPart().isAttached;
        });

        // the station, held, starts its preload at once; picked away meanwhile, it is disposed
        choose(fragment, MainFragment.STATION_ID);
        Landscape loading = fragment.getLandscape();
        // The station is set at once, but it is not attached while it preloads.
        assertFalse(loading.getRootPart().isAttached);
        pick(fragment, id);
        assertTrue(loading.isDisposed());
    }

    @Test
    public void aFirstStartAtNightShowsTheNightViewOnceTheHomeIsFound() throws Exception {
        // The clock is fixed at a night hour in UTC, before the launcher starts.
        Time.setFixedTime(Instant.parse("2026-01-15T23:00:00Z").toEpochMilli());
        // the home is found by IP, London, after the screen opened
        MainFragment fragment = openMainScreen();
        assertTrue(fragment.getYoStage().getStageModel().astro.sunMoonState.sun.elevation < -6);
        Landscape landscape = pick(fragment, LandscapeServer.resolvePhotoLandscapeUrl("lake-1"));
        // A photo landscape picked at night opens with its night view.
        assertEquals(LandscapeViewInfo.ID_NIGHT, landscape.getView().getInfo().getId());
    }

    @Test
    public void aServerLandscapeWhosePhotoFailedOpensWithItsPhotoWhenPickedAgain() throws Exception {
        home(LONDON, null);
        MainFragment fragment = openMainScreen();
        String id = LandscapeServer.resolvePhotoLandscapeUrl("featured-2");
        // shown once, its manifest is held; with the server down it opens without its photo
        pick(fragment, id);
        pick(fragment, MainFragment.STATION_ID);
        server.stop();
        // The held manifest still lets the landscape open with the server down, but with no photo
        // sprite.
        assertNull(landSprite(pick(fragment, id), "photo"));
        // the server is back: the same pick opens with its photo
        server = LocalServer.start();
        TestApp.setServerUrl(server.getUrl());
        Landscape landscape = pick(fragment, id);
        assertNotNull(landSprite(landscape, "photo"));
        assertCoversTheLand(landscape, 1000, 750);
    }

    @Test
    public void theMainScreenClosedDuringADayNightFadeClosesWithoutAnError() throws Exception {
        Time.setFixedTime(Instant.parse("2026-06-21T12:00:00Z").toEpochMilli());
        home(LONDON, null);
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        MainFragment fragment = openMainScreen(launcher);
        Landscape landscape = pick(fragment, LandscapeServer.resolvePhotoLandscapeUrl("lake-1"));
        // night comes: the night view loads and fades in
        fragment.getYoStage().getStageModel().moment.setGmt(Instant.parse("2026-06-21T00:00:00Z").toEpochMilli());
        // The stage's first child is a FadeDisplay while the view change fades.
        TestApp.waitUntil(() -> fragment.getSurface().getStage().getChildAt(0) instanceof FadeDisplay);
        // Destroying the activity mid-fade must dispose the landscape without an error.
        launcher.pause().stop().destroy();
        assertTrue(landscape.isDisposed());
    }

    @Test
    public void theMainScreenClosedWhileALandscapeLoadsDisposesIt() throws Exception {
        home(LONDON, null);
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        MainFragment fragment = openMainScreen(launcher);
        pick(fragment, LandscapeServer.resolvePhotoLandscapeUrl("lake-1"));
        // the station starts its preload at once; the screen closes before it shows
        choose(fragment, MainFragment.STATION_ID);
        Landscape loading = fragment.getLandscape();
        assertFalse(loading.getRootPart().isAttached);
        // Destroying the activity before the preload finishes must dispose the landscape that is
        // loading.
        launcher.pause().stop().destroy();
        assertTrue(loading.isDisposed());
    }

    @Test
    public void aFirstStartAtNightWithTheWeatherFailingShowsTheNightLightOnceTheHomeIsFound() throws Exception {
        // two hours before the other first start at night, so that there the retry of the loads that fail here is due
        Time.setFixedTime(Instant.parse("2026-01-15T21:00:00Z").toEpochMilli());
        // the weather server answers 503, the rest is the server's
        HttpServer front = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A length of -1 means no response body.
        front.createContext("/weather", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        // Any other path is forwarded to the stub server. The leading slash is dropped because the
        // path is appended to server.getUrl(), and the body is sent with its exact length.
        front.createContext("/", exchange -> {
            try (InputStream in = new URL(server.getUrl() + exchange.getRequestURI().toString().substring(1)).openStream()) {
                byte[] body = in.readAllBytes();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        front.start();
        try {
            TestApp.setServerUrl("http://127.0.0.1:" + front.getAddress().getPort() + "/");
            // openMainScreen is not used here, because its wait needs weather that never arrives.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            MomentModel momentModel = fragment.getYoStage().getStageModel().momentModel;
            // the home is found by IP, London, after the screen opened
            TestApp.waitUntil(() -> momentModel.location.getInfo() != null && fragment.getLandscape() != null && fragment.getLandscape().getRootPart().isAttached);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertTrue(fragment.getYoStage().getStageModel().astro.sunMoonState.sun.elevation < -6);
            // The hill is darkened by night light even though the weather never loaded: its first
            // transform entry is below 0.5.
            assertTrue(findPart(fragment.getLandscape().getRootPart(), "hillLeft").dob.getColorTransform()[0] < 0.5);
        } finally {
            front.stop(0);
        }
    }

    @Test
    public void aLiveMomentFollowsTheClockIntoTheNight() throws Exception {
        Time.setFixedTime(Instant.parse("2026-06-21T17:00:00Z").toEpochMilli());
        MainFragment fragment = openMainScreen();
        YoStageModel model = fragment.getYoStage().getStageModel();
        // A live moment follows the clock rather than a set time.
        assertTrue(model.moment.isLive());
        assertTrue(model.astro.sunMoonState.sun.elevation > 10);
        DisplayObject sky = findPart(fragment.getLandscape().getRootPart(), "sky").dob;
        DisplayObject hill = findPart(fragment.getLandscape().getRootPart(), "hillLeft").dob;
        float[] skyByDay = sky.getColorTransform().clone();
        float[] hillByDay = hill.getColorTransform().clone();

        // past sunset, within a minute
        Time.setFixedTime(Instant.parse("2026-06-21T22:30:00Z").toEpochMilli());
        // After the fixed clock is moved, idling a minute lets the live moment catch up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(model.astro.sunMoonState.sun.elevation < -6);
        for (int i = 0; i < 3; i++) {
            assertTrue(sky.getColorTransform()[i] < skyByDay[i]);
            assertTrue(hill.getColorTransform()[i] < hillByDay[i]);
        }
    }

    @Test
    public void aServerLandscapeThatTheAppHoldsIsLoadedAgainWhenTheServerHasANewerVersion() throws Exception {
        String id = LandscapeServer.resolvePhotoLandscapeUrl("hill-v3");
        LandscapeInfo held = new LandscapeInfo(id);
        // The held manifest is version 2, with a single day view; the server's manifest is version
        // 3, as the assertions below check.
        held.setManifest(new LandscapeManifest(new JSONObject().put("name", "hill").put("version", 2).put("views", new JSONArray().put(new JSONObject().put("id", "day")))));
        LandscapeInfoCollection.geti().put(held);
        home(LONDON, id);

        // it opens as held, and the check marks it for reload
        assertEquals(2, openMainScreen().getLandscape().info.getManifest().getVersion());
        TestApp.waitUntil(held::isReloadPending);
        // the next time it opens, the server's manifest is loaded
        assertEquals(3, openMainScreen().getLandscape().info.getManifest().getVersion());
        assertFalse(held.isReloadPending());
    }

    @Test
    public void theIndicatorsShowWhenTheChosenLandscapeCannotLoad() throws Exception {
        // a place of its own, whose weather fails to load here
        home("2643744", LandscapeServer.resolvePhotoLandscapeUrl("hill-9"));
        // Stopped before the activity is built, so the loads fail from the start.
        server.stop();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        MomentModel momentModel = fragment.getYoStage().getStageModel().momentModel;
        // Waits until the weather error exists and the time indicator has been added.
        TestApp.waitUntil(() -> momentModel.weather.getError() != null && fragment.getYoStage().getChildByName("timeIndicator") != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        List<String> texts = fragment.getSurface().getVisibleTexts();
        // the time, the temperature, and the weather panel's error or its state after it
        assertTrue(texts.toString(), texts.contains(timeText(fragment)) && texts.contains("?")
                && (texts.contains(momentModel.weather.getError().message) || texts.contains("No weather")));
        assertNull(fragment.getLandscape());
    }

    private static String timeText(MainFragment fragment) {
        // The label text is what the tests compare with formatted times.
        TimeIndicator indicator = (TimeIndicator) fragment.getYoStage().getChildByName("timeIndicator");
        return indicator.getTimeLabel().getTxt().getText();
    }

    static LandscapePart findPart(LandscapePart part, String name) {
        // A depth-first, pre-order search: a part matches on its display object's name, and parts
        // without a display object are passed over while their children are still searched. The
        // first match is returned, and null means there is none.
        if (part.dob != null && name.equals(part.dob.name)) {
            return part;
        }
        for (LandscapePart child : part.myChildren) {
            LandscapePart found = findPart(child, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
