/*
 * Resolves a map controller to its projection. A YoGoogleMap supplies its own through
 * createProjection; any other controller, including null, raises IllegalArgumentException.
 */
package yo.radar.map;

import rs.lib.android.map.projection.MapProjection;
import rs.lib.map.api.MapController;

public final class MapModelResolver {
    public static final MapModelResolver INSTANCE = new MapModelResolver();

    private MapModelResolver() {
    }

    public final MapProjection resolveModel(MapController map) {
        if (map instanceof YoGoogleMap) {
            return ((YoGoogleMap) map).createProjection();
        }
        throw new IllegalArgumentException("Unknown map class " + map);
    }
}
