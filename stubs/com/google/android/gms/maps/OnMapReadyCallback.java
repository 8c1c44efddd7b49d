package com.google.android.gms.maps;

/**
 * Stands in for the Maps SDK's OnMapReadyCallback.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
