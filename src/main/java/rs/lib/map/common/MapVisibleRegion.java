package rs.lib.map.common;

import rs.lib.l.astro.GeoPoint;
import rs.lib.map.api.GeoBounds;

/**
 * The part of the earth a map shows: its four corners (far = top of the screen, near = bottom)
 * and the smallest box around them, bounds.
 */
public final class MapVisibleRegion {
    public final GeoBounds bounds;
    public final GeoPoint farRight;
    public final GeoPoint nearRight;
    public final GeoPoint nearLeft;
    public final GeoPoint farLeft;

    public MapVisibleRegion(GeoBounds bounds, GeoPoint farRight, GeoPoint nearRight, GeoPoint nearLeft, GeoPoint farLeft) {
        this.bounds = bounds;
        this.farRight = farRight;
        this.nearRight = nearRight;
        this.nearLeft = nearLeft;
        this.farLeft = farLeft;
    }
}
