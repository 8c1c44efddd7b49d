/*
 * Builds a new list of LandscapeItems from a fixed table of built-in landscapes, each in the
 * "native" category. Each has a localized name, an android.resource thumbnail URI, and selected
 * set when its id equals the settings' landscapeId.
 */
package yo.host.ui.landscape.repository;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import rs.lib.RsSystemContext;
import rs.lib.dates.LocaleStrings;
import yo.host.ui.landscape.LandscapeSource;
import yo.host.ui.landscape.holders.LandscapeItem;
import yo.lib.model.server.AppdataServer;

/**
 * The landscapes drawn by the app, in the "native" category.
 */
public class LiveItemsSource {
    /**
     * Id and name of each.
     */
    private static final String[][] LANDSCAPES = {{"com.yowindow.village", "Village"}, {"com.yowindow.airport", "Airport"}, {"com.yowindow.station", "Station"}};

    public LiveItemsSource(Context context) {
    }

    private LandscapeSource settings;

    public void setLandscapeSettings(LandscapeSource settings) {
        this.settings = settings;
    }

    public List<LandscapeItem> getItems() {
        List<LandscapeItem> items = new ArrayList<>();
        // A new list is built on each call, so a caller can change it without affecting later
        // results.
        for (String[] landscape : LANDSCAPES) {
            LandscapeItem item = new LandscapeItem("native", landscape[0]);
            item.name = LocaleStrings.get(landscape[1]);
            // The thumbnail: the drawable "landscape_" and the landscape's name.
            item.thumbnailUrl = "android.resource://" + RsSystemContext.geti().getContext().getPackageName() + "/drawable/landscape_" + AppdataServer.resolveNativeLandscapePath(landscape[0]);
            // With no settings, as before setLandscapeSettings(), no item is selected.
            item.selected = settings != null && landscape[0].equals(settings.landscapeId);
            items.add(item);
        }
        return items;
    }
}
