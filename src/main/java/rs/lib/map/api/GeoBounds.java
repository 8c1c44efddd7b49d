/*
 * Holds a latitude-longitude box as its south-west and north-east corners and tests whether a
 * point lies inside it, edges included.
 */
package rs.lib.map.api;

import rs.lib.l.astro.GeoPoint;

/**
 * A latitude-longitude box. Across the antimeridian the south-west longitude is greater than the
 * north-east one.
 */
public final class GeoBounds {
    private final GeoPoint southWest;
    private final GeoPoint northEast;

    public GeoBounds(GeoPoint southWest, GeoPoint northEast) {
        this.southWest = southWest;
        this.northEast = northEast;
    }

    public GeoPoint getSouthWest() {
        return southWest;
    }

    public GeoPoint getNorthEast() {
        return northEast;
    }

    /**
     * Edges included.
     */
    public boolean contains(GeoPoint point) {
        double lat = point.getLatitude();
        double lon = point.getLongitude();
        double west = southWest.getLongitude();
        double east = northEast.getLongitude();
        // Across the antimeridian, with west 170 and east -170, 175 passes lon >= west and -175
        // passes lon <= east, while 0 fails both.
        boolean inLongitude = west <= east ? lon >= west && lon <= east : lon >= west || lon <= east;
        // Latitude never wraps, so a south above the north contains nothing.
        return lat >= southWest.getLatitude() && lat <= northEast.getLatitude() && inLongitude;
    }
}
