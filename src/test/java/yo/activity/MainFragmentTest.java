package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.gl.box.DisplayUtil;
import stub.server.LocalServer;
import yo.TestApp;
import yo.app.R;
import yo.host.Host;
import yo.lib.gl.houses.StationLandscape;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.model.location.Location;
import yo.lib.model.weather.WeatherManager;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {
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
     * Starts the launcher and waits until the landscape is shown and the home's weather is in.
     */
    static MainFragment openMainScreen() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        Location home = Host.geti().getModel().getHomeLocation();
        TestApp.waitUntil(() -> fragment.getLandscape() != null && fragment.getLandscape().getRootPart().isAttached
                && home.weather.current.weather.have);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return fragment;
    }

    @Test
    public void theMainScreenOpensWithTheStationLandscapeFittedToTheViewport() throws Exception {
        MainFragment fragment = openMainScreen();
        StationLandscape landscape = fragment.getLandscape();
        int width = fragment.getSurface().getWidth();
        int height = fragment.getSurface().getHeight();
        assertTrue(width > 0 && height > 0);

        // the land is as wide as the viewport, its bottom on the viewport's bottom
        LandPart land = landscape.getLand();
        assertEquals(1280, land.getWidth());
        assertEquals(width / 1280f, land.getScale(), 1e-4);
        assertEquals((int) (height - 1280 * land.getScale()), land.getY());
        assertEquals(land.getScale(), land.dob.getScaleX(), 1e-4);

        // the parts are bound to the season's art by name
        DisplayObjectContainer view = (DisplayObjectContainer) landscape.getChildByName("landscape.view");
        assertNotNull(view.getChildByName("sky"));
        DisplayObjectContainer seasonBook = (DisplayObjectContainer) DisplayUtil.findChild(view, "land/seasonBook");
        DisplayObjectContainer art = (DisplayObjectContainer) seasonBook.getChildAt(0);
        for (String name : new String[]{"hillLeft", "hillRight", "hillFar", "river", "windTurbineBig", "windTurbineSmall", "asphalt", "rails", "tunnelFront", "tunnelBack", "station"}) {
            DisplayObject dob = art.getChildByName(name);
            assertNotNull(name, dob);
            assertSame(name, dob, findPart(landscape.getRootPart(), name).dob);
        }
        // parts without art get their own container, before their anchor
        assertEquals(art.getChildren().indexOf(art.getChildByName("streetLife")) - 2, art.getChildren().indexOf(art.getChildByName("birds")));
    }

    static LandscapePart findPart(LandscapePart part, String name) {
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
