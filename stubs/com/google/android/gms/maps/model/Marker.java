package com.google.android.gms.maps.model;

/**
 * Stands in for the Maps SDK's Marker: a marker that GoogleMap.addMarker put on the map.
 */
public final class Marker {
    public final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }
}
