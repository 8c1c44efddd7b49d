/*
 * Tests the host model's location registry and its weather provider choices against a stub server
 * started for each test. Some tests launch MainActivity and use TestApp.waitUntil for loads that
 * finish asynchronously; others register location infos with putInfo and drive the LocationManager
 * directly. restart stands in for a process restart: it drains the main looper, waits on the IO
 * executor, swaps out the old listeners and loads a new HostModel, so the checks that follow it
 * see only what was saved. tearDown gives the WeatherManager singleton an empty JSON object so
 * that one test's provider settings do not reach the next.
 */
package yo.host.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rs.lib.concurrent.IOExecutor;
import rs.lib.core.event.Signal;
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
import yo.lib.model.weather.cache.CurrentWeatherRecord;
import yo.lib.model.weather.cache.WeatherCacheRecord;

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

    /**
     * Builds a server-style JSON node with the given id, name and path and a fixed latitude and
     * longitude, then registers it in the shared collection; the test uses the info that put
     * returns.
     */
    static LocationInfo putInfo(String id, String name, String path) throws Exception {
        JSONObject node = new JSONObject().put("id", id).put("name", name).put("path", path).put("latitude", "50").put("longitude", "10");
        return LocationInfoCollection.geti().put(new LocationInfo(new ServerLocationInfo(node)));
    }

    /**
     * Lets the saves that the app started reach the file, then reads it into a new model, as after
     * a restart.
     */
    private static HostModel restart() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // A task that does nothing, queued on the IO executor; get blocks until it has run, so if
        // that executor runs tasks in order, every save queued before it has finished.
        FutureTask<Void> saved = new FutureTask<>(() -> null);
        IOExecutor.geti().getExecutor().execute(saved);
        saved.get();
        // the app that ran is gone, and its listeners with it
        for (LocationInfo info : LocationInfoCollection.geti().getAll()) {
            // Fresh signals drop the old model's listeners, so later changes to these infos do not
            // reach them.
            info.onChange = new Signal<>();
        }
        // Clears the weather settings held in memory, so the settings the new model has after load
        // come from what was saved.
        WeatherManager.geti().readJson(new JSONObject());
        HostModel model = new HostModel();
        model.load();
        return model;
    }

    @Test
    public void startingTheLauncherFindsTheHomeByIpAndLoadsItsWeather() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        HostModel model = Host.geti().getModel();
        Location home = model.getHomeLocation();
        // Loading is asynchronous: this waits until the current weather has arrived and the
        // forecast has intervals.
        TestApp.waitUntil(() -> home.weather.current.weather.have && !home.weather.forecast.getIntervals().isEmpty());

        // the server places 127.0.0.1 in London
        LocationManager manager = model.getLocationManager();
        assertEquals(LONDON, manager.getIpLocationInfo().getLocationId());
        assertEquals(LONDON, manager.resolveHomeId());
        LocationInfo info = home.getInfo();
        assertEquals("London", info.getName());
        assertTrue(info.isAutoDetected());
        // The remaining checks depend on the stub server's answers: metar as the current provider
        // and eight forecast intervals.
        assertEquals("metar", info.getServerInfo().getProviderId("current"));
        assertEquals(8, home.weather.forecast.getIntervals().size());
        assertTrue(home.weather.current.weather.temperature.isProvided());
    }

    /**
     * The provider of the current weather that the home's request has loaded.
     */
    private static String loadedProvider(Location home) {
        WeatherCacheRecord record = WeatherManager.geti().getCache().getRecord(home.weather.current.createRequest(), false);
        // With no cached record yet the result is null, so the callers' waitUntil keeps polling
        // until the request has loaded.
        return record == null ? null : ((CurrentWeatherRecord) record).weather.providerId;
    }

    @Test
    public void aProviderChosenForTheHomeReloadsItsWeatherAndIsKeptAfterARestart() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Location home = Host.geti().getModel().getHomeLocation();
        TestApp.waitUntil(() -> "metar".equals(loadedProvider(home)));
        // A global choice for current weather; the home has no choice of its own yet, so its
        // weather reloads from owm.
        WeatherManager.geti().setProviderId("current", "owm");
        TestApp.waitUntil(() -> "owm".equals(loadedProvider(home)));
        // the home's own choice wins, and its change reaches the weather as well
        home.getInfo().setProviderId("current", "foreca");
        // apply is needed so that the home's choice takes effect and the weather reloads from
        // foreca.
        home.getInfo().apply();
        TestApp.waitUntil(() -> "foreca".equals(loadedProvider(home)));

        // what a restart knows of the home's choice is what was saved
        home.getInfo().setProviderId("current", null);
        HostModel restarted = restart();
        assertEquals("owm", WeatherManager.geti().getProviderId("current"));
        restarted.start();
        assertEquals("foreca", restarted.getHomeLocation().weather.current.createRequest().getProviderId());
    }

    @Test
    public void theRegistryResolvesHomeKeepsRecentsAndFavoritesAndReadsThemBackAfterARestart() throws Exception {
        putInfo(LONDON, "London", "2635167/6269131/" + LONDON);
        putInfo(NEW_YORK, "New York City", "6252001/5128638/" + NEW_YORK);
        putInfo(BERLIN, "Berlin", "2921044/2950157/" + BERLIN);
        LocationManager manager = Host.geti().getModel().getLocationManager();
        assertEquals("2640729", manager.resolveHomeId());
        manager.setFixedHomeId(LONDON);
        Host.geti().getModel().start();
        manager.selectLocation(NEW_YORK);
        manager.selectLocation(BERLIN);
        assertEquals(LONDON, manager.resolveId("#home"));
        // Recents list the most recently selected first; London is missing because it was only
        // fixed as home, never selected.
        assertEquals(Arrays.asList(BERLIN, NEW_YORK), manager.getRecentLocations());
        // a favorite moves to the head of the list and stays there
        manager.setFavoriteLocation(NEW_YORK, true);
        manager.selectLocation(LONDON);
        // The favorite New York stays first, followed by the other recents newest first: London,
        // just selected, then Berlin.
        assertEquals(Arrays.asList(NEW_YORK, LONDON, BERLIN), manager.getRecentLocations());
        // apply saves the registry, so the restart below can read it back.
        manager.apply();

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
        manager.setFixedHomeId(LONDON);
        Host.geti().getModel().start();
        assertEquals("metar", weatherManager.resolveProviderId("current"));
        assertEquals("yrno", weatherManager.resolveProviderId("forecast"));
        // A provider set for the first home's weather overrides the default forecast provider when
        // no location chooses otherwise.
        weatherManager.createFirstHomeWeatherProviders(LONDON).setProvider("forecast", "foreca");
        assertEquals("foreca", weatherManager.resolveProviderId("forecast"));
        // a location's own choice wins; the US-only provider is kept only in the US
        london.setProviderId("current", "foreca");
        london.setProviderId("forecast", "nws");
        newYork.setProviderId("forecast", "nws");
        // A one-element array lets the lambda count provider change events.
        int[] changes = {0};
        weatherManager.onProviderChange.add(e -> changes[0]++);
        weatherManager.setProviderId("current", "owm");
        assertEquals(1, changes[0]);
        assertEquals("owm", manager.resolveProviderId(NEW_YORK, "current"));
        assertEquals("foreca", manager.resolveProviderId(LONDON, "current"));
        assertEquals("yrno", manager.resolveProviderId(LONDON, "forecast"));
        // London's nws choice is not kept and resolves to yrno, while New York keeps nws.
        assertEquals("nws", manager.resolveProviderId(NEW_YORK, "forecast"));

        HostModel restarted = restart();
        // Clearing London's choice in memory before load shows that load brings back the saved
        // foreca.
        london.setProviderId("current", null);
        restarted.load();
        assertEquals("owm", weatherManager.resolveProviderId("current"));
        assertEquals("foreca", weatherManager.resolveProviderId("forecast"));
        assertEquals("foreca", restarted.getLocationManager().resolveProviderId(LONDON, "current"));
    }
}
