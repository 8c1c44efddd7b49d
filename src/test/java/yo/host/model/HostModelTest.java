package yo.host.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.server.LocalServer;
import yo.TestApp;
import yo.activity.MainActivity;
import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;

@RunWith(RobolectricTestRunner.class)
public class HostModelTest {
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startingTheLauncherFindsTheHomeByIpAndLoadsItsWeather() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        HostModel model = Host.geti().getModel();
        Location home = model.getHomeLocation();
        TestApp.waitUntil(() -> home.weather.current.weather.have && !home.weather.forecast.getIntervals().isEmpty());

        LocationManager manager = model.getLocationManager();
        assertNotNull(manager.getIpLocationInfo());
        assertEquals(manager.getIpLocationInfo().getLocationId(), manager.resolveHomeId());
        assertEquals("London", home.getInfo().getName());
        assertEquals(8, home.weather.forecast.getIntervals().size());
        assertTrue(home.weather.current.weather.temperature.isProvided());
    }
}
