/*
 * Checks that the small widget shows the home location's current temperature and sizes that text
 * to the widget's reported minimum width. The test stores a server location and makes it the fixed
 * home. It creates the widget through Robolectric's widget manager and waits until the weather
 * shows in the temperature view. Then it sends three widths through updateAppWidgetOptions and
 * reads the text size after each. A local server runs for each test.
 */
package yo.widget.small;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import stub.server.LocalServer;
import yo.TestApp;
import yo.app.R;
import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherUtil;

@RunWith(RobolectricTestRunner.class)
public class MiniWidgetProviderTest {
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
        // WeatherManager is a singleton that outlives the test, so it reads an empty JSON object
        // here before the next test begins.
        WeatherManager.geti().readJson(new JSONObject());
    }

    @Test
    public void theWidgetShowsTheHomeTemperatureInTheSizeThatFitsItsWidth() throws Exception {
        JSONObject node = new JSONObject().put("id", "3201").put("name", "Home").put("path", "1/3201").put("latitude", "50").put("longitude", "10");
        LocationInfoCollection.geti().put(new LocationInfo(new ServerLocationInfo(node)));
        Host.geti().getModel().getLocationManager().setFixedHomeId("3201");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        int id = widgets.createWidget(MiniWidgetProvider.class, R.layout.mini_widget);
        Location home = Host.geti().getModel().getHomeLocation();
        TextView temperature = widgets.getViewFor(id).findViewById(R.id.temperature);
        // Waits for both the weather to arrive and the view to show its formatted value; testing
        // only have could read the view before the widget redraws.
        TestApp.waitUntil(() -> home.weather.current.weather.have
                && WeatherUtil.formatTemperature(home.weather.current.weather, false).contentEquals(temperature.getText()));
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        float max = resources.getDimension(R.dimen.mini_widget_temperature_max_font_size);
        float min = resources.getDimension(R.dimen.mini_widget_temperature_min_font_size);
        // no width known yet: the largest size
        assertEquals(max, textSize(widgets, id), 0.5);

        // One Bundle is reused; only the minimum width changes between updates.
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 200);
        AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()).updateAppWidgetOptions(id, options);
        // A width of 200 leaves the size at the maximum.
        assertEquals(max, textSize(widgets, id), 0.5);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 30);
        AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()).updateAppWidgetOptions(id, options);
        float shrunk = textSize(widgets, id);
        // A width of 30 must give a size strictly between the bounds, so the font scales with
        // width rather than jumping between two sizes.
        assertTrue(shrunk > min && shrunk < max);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 10);
        AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()).updateAppWidgetOptions(id, options);
        // A width of 10 gives the minimum, which is the floor.
        assertEquals(min, textSize(widgets, id), 0.5);
    }

    private static float textSize(ShadowAppWidgetManager widgets, int id) {
        // getTextSize is in pixels, as getDimension is, so the two compare directly.
        return ((TextView) widgets.getViewFor(id).findViewById(R.id.temperature)).getTextSize();
    }
}
