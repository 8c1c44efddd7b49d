package rs.lib.android.map.projection;

import android.graphics.Point;

import rs.lib.l.astro.GeoPoint;

/**
 * Between a map view's pixels (from its top-left corner) and latitude-longitude, for the camera
 * the map has when it is asked.
 */
public interface MapProjection {
    GeoPoint fromScreenLocation(Point point);

    Point toScreenLocation(GeoPoint point);
}
