package com.google.android.gms.maps.model;

/**
 * Stands in for the Maps SDK's BitmapDescriptor: here, the drawable it was made from.
 */
public final class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
