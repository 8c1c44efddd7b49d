package com.google.android.gms.maps.model;

/**
 * Stands in for the Maps SDK's MarkerOptions.
 */
public final class MarkerOptions {
    private float alpha = 1f;
    private LatLng position;
    private BitmapDescriptor icon;

    public MarkerOptions alpha(float alpha) {
        this.alpha = alpha;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public float getAlpha() {
        return alpha;
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
