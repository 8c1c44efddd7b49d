package yo.host.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rs.lib.json.JsonFileWriteTask;
import stub.server.LocalServer;
import yo.TestApp;
import yo.activity.MainActivity;
import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.weather.WeatherManager;

@RunWith(RobolectricTestRunner.class)
public class HostModelTest {
    private static final String LONDON = "2643743";
    private static final String NEW_YORK = "5128581";
    private static final String BERLIN = "2950159";
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
        WeatherManager.geti().readJson(new JSONObject());
    }

    static LocationInfo putInfo(String id, String name, String path) throws Exception {
        JSONObject node = new JSONObject().put("id", id).put("name", name).put("path", path).put("latitude", "50").put("longitude", "10");
        return LocationInfoCollection.geti().put(new LocationInfo(new ServerLocationInfo(node)));
    }

    /**
     * Saves as the app does, then reads the file into a new model, as after a restart.
     */
    private static HostModel restart() throws Exception {
        JsonFileWriteTask save = Host.geti().getModel().save();
        TestApp.waitUntil(save::isFinished);
        assertTrue(save.isSuccess());
        HostModel model = new HostModel();
        model.load();
        return model;
    }

    @Test
    public void startingTheLauncherFindsTheHomeByIpAndLoadsItsWeather() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        HostModel model = Host.geti().getModel();
        Location home = model.getHomeLocation();
        TestApp.waitUntil(() -> home.weather.current.weather.have && !home.weather.forecast.getIntervals().isEmpty());

        // the server places 127.0.0.1 in London
        LocationManager manager = model.getLocationManager();
        assertEquals(LONDON, manager.getIpLocationInfo().getLocationId());
        assertEquals(LONDON, manager.resolveHomeId());
        LocationInfo info = home.getInfo();
        assertEquals("London", info.getName());
        assertTrue(info.isAutoDetected());
        assertEquals("metar", info.getServerInfo().getProviderId("current"));
        assertEquals(8, home.weather.forecast.getIntervals().size());
        assertTrue(home.weather.current.weather.temperature.isProvided());
    }

    @Test
    public void theRegistryResolvesHomeKeepsRecentsAndFavoritesAndReadsThemBackAfterARestart() throws Exception {
        putInfo(LONDON, "London", "2635167/6269131/" + LONDON);
        putInfo(NEW_YORK, "New York City", "6252001/5128638/" + NEW_YORK);
        putInfo(BERLIN, "Berlin", "2921044/2950157/" + BERLIN);
        LocationManager manager = Host.geti().getModel().getLocationManager();
        assertEquals("2640729", manager.resolveHomeId());
        manager.setFixedHomeId(LONDON);
        manager.selectLocation(NEW_YORK);
        manager.selectLocation(BERLIN);
        assertEquals(LONDON, manager.resolveId("#home"));
        assertEquals(Arrays.asList(BERLIN, NEW_YORK), manager.getRecentLocations());
        // a favorite moves to the head of the list and stays there
        manager.setFavoriteLocation(NEW_YORK, true);
        manager.selectLocation(LONDON);
        assertEquals(Arrays.asList(NEW_YORK, LONDON, BERLIN), manager.getRecentLocations());

        LocationManager restarted = restart().getLocationManager();
        assertEquals(Arrays.asList(NEW_YORK, LONDON, BERLIN), restarted.getRecentLocations());
        assertTrue(restarted.isFavorite(NEW_YORK));
        assertFalse(restarted.isFavorite(BERLIN));
        assertEquals(LONDON, restarted.getSelectedId());
        assertEquals(LONDON, restarted.resolveHomeId());
    }

    @Test
    public void providerChoicesResolveInOrderAndAreReadBackAfterARestart() throws Exception {
        WeatherManager weatherManager = WeatherManager.geti();
        LocationManager manager = Host.geti().getModel().getLocationManager();
        LocationInfo london = putInfo(LONDON, "London", "2635167/6269131/" + LONDON);
        LocationInfo newYork = putInfo(NEW_YORK, "New York City", "6252001/5128638/" + NEW_YORK);
        assertEquals("metar", weatherManager.resolveProviderId("current"));
        assertEquals("yrno", weatherManager.resolveProviderId("forecast"));
        weatherManager.createFirstHomeWeatherProviders(LONDON).setProvider("forecast", "foreca");
        assertEquals("foreca", weatherManager.resolveProviderId("forecast"));
        int[] changes = {0};
        weatherManager.onProviderChange.add(e -> changes[0]++);
        weatherManager.setProviderId("current", "owm");
        assertEquals(1, changes[0]);
        assertEquals("owm", manager.resolveProviderId(LONDON, "current"));
        // a location's own choice wins; the US-only provider is kept only in the US
        london.setProviderId("current", "foreca");
        london.setProviderId("forecast", "nws");
        newYork.setProviderId("forecast", "nws");
        assertEquals("foreca", manager.resolveProviderId(LONDON, "current"));
        assertEquals("yrno", manager.resolveProviderId(LONDON, "forecast"));
        assertEquals("nws", manager.resolveProviderId(NEW_YORK, "forecast"));

        HostModel restarted = restart();
        weatherManager.readJson(new JSONObject());
        london.setProviderId("current", null);
        restarted.load();
        assertEquals("owm", weatherManager.resolveProviderId("current"));
        assertEquals("foreca", weatherManager.resolveProviderId("forecast"));
        assertEquals("foreca", restarted.getLocationManager().resolveProviderId(LONDON, "current"));
    }
}
