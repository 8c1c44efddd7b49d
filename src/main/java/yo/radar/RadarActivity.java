package yo.radar;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import rs.weather.radar.tile.Region;
import rs.weather.radar.tile.RegionParser;
import yo.app.R;
import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.server.YoServer;

/**
 * Hosts RadarFragment, which has no view of its own and works on this activity's (radar_activity).
 * The extras that the starting intent leaves out get the app's values: the radar server under the
 * server's base URL, the radar login from the resources, and the home location; once the home is
 * known, also its place and its radar region (usa in the US, elsewhere the country code, which
 * RegionParser reads as jp, au or other).
 */
public class RadarActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Host.geti().getModel().start();
        Intent intent = getIntent();
        putIfMissing(intent, "extra_base_url", YoServer.geti().getServerUrl() + "radar/");
        putIfMissing(intent, "extra_network_id", getString(R.string.radar_user));
        putIfMissing(intent, "extra_content_provider_id", getString(R.string.radar_password));
        putIfMissing(intent, "extra_resolved_location_id", "#home");
        LocationInfo home = Host.geti().getModel().getHomeLocation().getInfo();
        if (home != null) {
            if (!intent.hasExtra("extra_lat")) {
                intent.putExtra("extra_lat", home.getEarthPosition().getLatitude());
                intent.putExtra("extra_long", home.getEarthPosition().getLongitude());
            }
            putIfMissing(intent, "extra_loc_cat", RegionParser.fromCode(home.isUsa() ? Region.UNITED_STATES.getCode() : home.findCountryCode()).getCode());
        }
        setContentView(R.layout.radar_activity);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(new RadarFragment(), "radar").commit();
        }
    }

    private static void putIfMissing(Intent intent, String name, String value) {
        if (!intent.hasExtra(name)) {
            intent.putExtra(name, value);
        }
    }
}
