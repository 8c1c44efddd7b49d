package yo.host.model;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

import rs.lib.Log;
import rs.lib.RsSystemContext;
import rs.lib.concurrent.IOExecutor;
import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.json.JsonFileWriteTask;
import rs.lib.json.JsonUtil;
import stub.ads.Ads;
import yo.host.ui.landscape.ExternalStorage;
import yo.host.ui.landscape.repository.ShowcaseSource;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.cache.WeatherCachePurgeTask;

/**
 * The app's model, which the Host holds: the LocationManager, and the home Location whose weather
 * the app shows. start() reads the saved locations and provider choice, starts the LocationManager,
 * asks the server for the IP location while no home is known, and selects "#home", whose current
 * and forecast weather WeatherUpdaters then keep loaded. Each change of the LocationManager or of a
 * kept location's info, and each weather provider choice, is saved (save()) to the file
 * locations.json in the app's files folder.
 */
public class HostModel {
    private final LocationManager locationManager;
    private final LicenseManager licenseManager = new LicenseManager();
    private final Ads ads = new Ads();
    private final ExternalStorage externalStorage = new ExternalStorage();
    private final ItemsStore landscapeStore = new ItemsStore();
    private final ShowcaseSource showcase = new ShowcaseSource();
    private Location homeLocation;
    private final EventListener<Event> onInfoChange = e -> save();

    public HostModel() {
        locationManager = new LocationManager();
    }

    public LocationManager getLocationManager() {
        return locationManager;
    }

    public LicenseManager getLicenseManager() {
        return licenseManager;
    }

    public Ads getAds() {
        return ads;
    }

    public ExternalStorage getExternalStorage() {
        return externalStorage;
    }

    /**
     * This app is the weather build, as the organizer's share texts name it.
     */
    public static boolean isWeatherBuild() {
        return true;
    }

    public ItemsStore getLandscapeStore() {
        return landscapeStore;
    }

    /**
     * The showcase, one for the organizer and its category pages: a page finds it loaded.
     */
    public ShowcaseSource getShowcase() {
        return showcase;
    }

    /**
     * Null before start().
     */
    public Location getHomeLocation() {
        return homeLocation;
    }

    /**
     * Does nothing once started.
     */
    public void start() {
        if (homeLocation != null) {
            return;
        }
        load();
        locationManager.start();
        locationManager.onChange.add(e -> save());
        WeatherManager.geti().onProviderChange.add(e -> save());
        watchInfos();
        new WeatherCachePurgeTask().start();
        homeLocation = new Location(locationManager, "home");
        homeLocation.select("#home");
        if (!locationManager.isFixedHomeDefined() && locationManager.getIpLocationInfo() == null) {
            locationManager.startIpLocationDetectTask();
        }
    }

    /**
     * Writes the known locations, the recent and favorite locations and the weather provider
     * choice to the file, on the IO thread.
     */
    public JsonFileWriteTask save() {
        watchInfos();
        JSONObject json = new JSONObject();
        LocationInfoCollection.geti().writeJson(JsonUtil.createObject(json, "locationInfos"));
        locationManager.writeFavoriteLocationsJson(JsonUtil.createObject(json, "favoriteLocations"));
        locationManager.writeRecentLocationsJson(JsonUtil.createObject(json, "recentLocations"));
        WeatherManager.geti().writeJson(JsonUtil.createObject(json, "weather"));
        JsonFileWriteTask task = new JsonFileWriteTask(getFile().getPath(), json);
        task.setExecutor(IOExecutor.geti().getExecutor());
        task.start();
        return task;
    }

    /**
     * Reads what save() wrote, if anything.
     */
    void load() {
        File file = getFile();
        if (!file.exists()) {
            return;
        }
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            LocationInfoCollection.geti().readJson(JsonUtil.getJson(json, "locationInfos"));
            locationManager.readFavoriteLocationsJson(JsonUtil.getJson(json, "favoriteLocations"));
            locationManager.readRecentLocationsJson(JsonUtil.getJson(json, "recentLocations"));
            WeatherManager.geti().readJson(JsonUtil.getJson(json, "weather"));
        } catch (Exception e) {
            Log.error(e);
        }
    }

    /**
     * Each kept location's info is saved when it changes, the ones kept since the last save too.
     */
    private void watchInfos() {
        for (LocationInfo info : LocationInfoCollection.geti().getAll()) {
            info.onChange.add(onInfoChange);
        }
    }

    private static File getFile() {
        return new File(RsSystemContext.geti().getContext().getFilesDir(), "locations.json");
    }
}
