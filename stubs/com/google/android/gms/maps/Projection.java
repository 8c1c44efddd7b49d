/*
 * Turns the camera's target and zoom into a fixed pixel offset, then maps points both ways with
 * plain arithmetic.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Stands in for the Maps SDK's Projection: web Mercator, the world 256 * 2^zoom pixels wide, the
 * camera target at the centre of the map view; screen points are from the view's top-left corner.
 */
public final class Projection {
    private static final double MAX_LATITUDE = 85.05112878;
    private final double scale;
    private final double left;
    private final double top;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        scale = GoogleMap.TILE_SIZE * Math.pow(2, camera.zoom);
        left = worldX(camera.target.longitude) - width / 2.0;
        top = worldY(camera.target.latitude) - height / 2.0;
        this.width = width;
        this.height = height;
    }

    public LatLng fromScreenLocation(Point point) {
        double x = (left + point.x) / scale;
        double y = (top + point.y) / scale;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI - 2 * Math.PI * y))), x * 360 - 180);
    }

    public Point toScreenLocation(LatLng latLng) {
        return new Point((int) Math.round(worldX(latLng.longitude) - left), (int) Math.round(worldY(latLng.latitude) - top));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng nearRight = fromScreenLocation(new Point(width, height));
        LatLng farRight = new LatLng(farLeft.latitude, nearRight.longitude);
        LatLng nearLeft = new LatLng(nearRight.latitude, farLeft.longitude);
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }

    /**
     * The world pixel at the view's top-left corner.
     */
    double getLeft() {
        return left;
    }

    double getTop() {
        return top;
    }

    private double worldX(double longitude) {
        return (longitude + 180) / 360 * scale;
    }

    private double worldY(double latitude) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * scale;
    }
}
