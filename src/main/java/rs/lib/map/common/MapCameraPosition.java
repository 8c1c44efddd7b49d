package rs.lib.map.common;

import rs.lib.l.astro.GeoPoint;

/**
 * Where a map's camera looks: the point at the centre of the map and the zoom level.
 */
public final class MapCameraPosition {
    private final GeoPoint target;
    private final float zoom;

    public MapCameraPosition(GeoPoint target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public GeoPoint getTarget() {
        return target;
    }

    public float getZoom() {
        return zoom;
    }
}
