/*
 * Tests the row list of LocationOrganizerActivity against a local stub weather server. Locations
 * are built from server-style JSON and registered as the fixed home plus recently selected places.
 * The activity is then started through Robolectric, and the test polls until its rows are filled.
 * Each row's temperature text and icon are compared with the record that WeatherManager cached for
 * the same request. The second test stops the server to force a failed load, restarts it, and uses
 * pause and resume to show that the row loads again.
 */
package yo.host.ui.location.organizer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stub.server.LocalServer;
import yo.TestApp;
import yo.app.R;
import yo.host.Host;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.cache.CurrentWeatherRecord;
import yo.lib.model.weather.model.MomentWeather;
import yo.widget.WidgetIconSets;

@RunWith(RobolectricTestRunner.class)
public class LocationOrganizerActivityTest {
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
        // WeatherManager is a singleton reached through geti(), so after each test it reads an
        // empty JSON object instead of keeping this test's state.
        WeatherManager.geti().readJson(new JSONObject());
    }

    /**
     * Known locations: the first is the home, the others recent ones.
     */
    private static void putLocations(String... ids) throws Exception {
        LocationManager manager = Host.geti().getModel().getLocationManager();
        for (String id : ids) {
            JSONObject node = new JSONObject().put("id", id).put("name", "Place " + id).put("path", "1/" + id).put("latitude", "50").put("longitude", "10");
            LocationInfoCollection.geti().put(new LocationInfo(new ServerLocationInfo(node)));
        }
        manager.setFixedHomeId(ids[0]);
        for (int i = ids.length - 1; i > 0; i--) {
            manager.selectLocation(ids[i]);
        }
    }

    /**
     * Finds a view by id inside the given row of the list; this assumes the row exists.
     */
    private static TextView text(LinearLayout list, int row, int id) {
        return list.getChildAt(row).findViewById(id);
    }

    @Test
    public void eachLocationShowsItsCurrentTemperatureAndIconFromTheServer() throws Exception {
        String[] ids = {"3001", "3002", "3003", "3004"};
        putLocations(ids);
        LocationOrganizerActivity activity = Robolectric.buildActivity(LocationOrganizerActivity.class).setup().get();
        LinearLayout list = activity.findViewById(R.id.list);
        // The wait ends only when there are exactly four rows and none has an empty temperature
        // text. With no rows yet, the loop is skipped and the count check returns false.
        TestApp.waitUntil(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (text(list, i, R.id.temperature).getText().length() == 0) {
                    return false;
                }
            }
            return list.getChildCount() == 4;
        });
        LocationManager manager = Host.geti().getModel().getLocationManager();
        for (int i = 0; i < 4; i++) {
            assertEquals("Place " + ids[i], text(list, i, R.id.name).getText().toString());
            // The expected weather is looked up in the cache using the same request
            // LocationManager builds for the location's "current" weather.
            CurrentWeatherRecord record = (CurrentWeatherRecord) WeatherManager.geti().getCache().getRecord(manager.createWeatherRequest(ids[i], "current"), false);
            MomentWeather weather = record.weather;
            assertEquals(WeatherUtil.formatTemperature(weather, false), text(list, i, R.id.temperature).getText().toString());
            boolean night = LocationInfoCollection.geti().get(ids[i]).isNightAtGmt(System.currentTimeMillis());
            // The expected icon resource is the base id of the "shape" icon set plus the offset
            // that WeatherIconPicker gives for this weather. Day or night is taken from the
            // location at the current time.
            int icon = WidgetIconSets.getIconBaseId("shape") + new WeatherIconPicker().pickForDayTime(weather, night);
            ImageView image = list.getChildAt(i).findViewById(R.id.icon);
            assertEquals(icon, shadowOf(image.getDrawable()).getCreatedFromResId());
            // A loaded row is drawn fully opaque.
            assertEquals(1f, list.getChildAt(i).getAlpha(), 0);
        }
    }

    @Test
    public void aFailedLoadIsMarkedAndLoadsAgainWhenTheScreenComesBack() throws Exception {
        putLocations("3101");
        // The server is stopped before the activity is built, so its first load cannot reach the
        // server.
        server.stop();
        ActivityController<LocationOrganizerActivity> controller = Robolectric.buildActivity(LocationOrganizerActivity.class).setup();
        LinearLayout list = controller.get().findViewById(R.id.list);
        // A failed row shows "Error" as its temperature and has no icon drawable.
        TestApp.waitUntil(() -> "Error".contentEquals(text(list, 0, R.id.temperature).getText()));
        ImageView image = list.getChildAt(0).findViewById(R.id.icon);
        assertEquals(null, image.getDrawable());

        server = TestApp.startServer();
        // With the server back, a pause and resume of the same activity is enough to start a new
        // load. The row then shows a temperature ending in the degree sign and is fully opaque
        // again.
        controller.pause().resume();
        TestApp.waitUntil(() -> text(list, 0, R.id.temperature).getText().toString().endsWith("°"));
        View row = list.getChildAt(0);
        assertEquals(1f, row.getAlpha(), 0);
    }
}
