/*
 * Singleton factory for the app's map controller, which is always a YoGoogleMap bound to the given
 * activity.
 */
package yo.radar.map;

import android.app.Activity;

import rs.lib.map.api.MapController;

public final class MapFactory {
    public static final MapFactory INSTANCE = new MapFactory();

    private MapFactory() {
    }

    public final MapController createMap(Activity activity) {
        return new YoGoogleMap(activity);
    }
}
