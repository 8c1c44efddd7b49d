package com.google.android.gms.maps.model;

/**
 * Stands in for the Maps SDK's LatLngBounds.
 */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }
}
