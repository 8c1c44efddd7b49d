package yo.host.ui.location.organizer;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.dates.LocaleStrings;
import yo.app.R;
import yo.host.Host;
import yo.host.ui.location.organizer.weather.WeatherInfo;
import yo.host.ui.location.organizer.weather.WeatherLoadController;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

/**
 * The location organizer: the LocationManager's locations, the home first and then the recent
 * ones, each with its name and its current weather from WeatherLoadController: the temperature,
 * the weather icon, dimmed while the weather is not up to date. A location whose load failed is
 * marked with "Error"; each time the screen comes back (onResume) the failed and outdated loads
 * are reset and loaded again.
 */
public class LocationOrganizerActivity extends AppCompatActivity {
    private final WeatherLoadController controller = new WeatherLoadController();
    private final ArrayList<String> ids = new ArrayList<>();
    private LinearLayout list;

    private final EventListener<Event> onLocationManagerChange = e -> list.post(this::reload);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Host.geti().getModel().start();
        setContentView(R.layout.location_organizer);
        list = findViewById(R.id.list);
        // Reading a result may run finished loads, which dispatch these signals: the list is
        // made again after the current pass.
        controller.getChangeSignal().add(id -> list.post(this::show));
        getLocationManager().onChange.add(onLocationManagerChange);
    }

    @Override
    protected void onResume() {
        super.onResume();
        reload();
    }

    @Override
    protected void onDestroy() {
        getLocationManager().onChange.remove(onLocationManagerChange);
        controller.dispose();
        super.onDestroy();
    }

    private static LocationManager getLocationManager() {
        return Host.geti().getModel().getLocationManager();
    }

    /**
     * Lists the locations whose info is known, and loads the weather of those that have none
     * up to date and are not loading.
     */
    private void reload() {
        LocationManager manager = getLocationManager();
        ids.clear();
        ids.add(manager.resolveHomeId());
        for (String id : manager.getRecentLocations()) {
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        ids.removeIf(id -> LocationInfoCollection.geti().get(id) == null);
        controller.resetFailedOrAndOutdatedResults();
        for (String id : ids) {
            WeatherInfo info = controller.getWeatherInfo(id);
            if (!controller.isLoading(id) && (info == null || !info.isUpdated())) {
                controller.loadWeather(id);
            }
        }
        show();
    }

    private void show() {
        list.removeAllViews();
        for (String id : ids) {
            View item = getLayoutInflater().inflate(R.layout.location_organizer_item, list, false);
            LocationInfo location = LocationInfoCollection.geti().get(id);
            ((TextView) item.findViewById(R.id.name)).setText(location.formatTitle());
            TextView temperature = item.findViewById(R.id.temperature);
            ImageView icon = item.findViewById(R.id.icon);
            WeatherInfo info = controller.getWeatherInfo(id);
            if (controller.needsReload(id)) {
                temperature.setText(LocaleStrings.get("Error"));
            } else if (info != null) {
                temperature.setText(info.getTemperature());
                icon.setImageResource(info.getIconResId());
                item.setAlpha(info.isUpdated() ? 1f : 0.5f);
            }
            list.addView(item);
        }
    }
}
