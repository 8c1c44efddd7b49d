package com.google.android.gms.maps;

/**
 * Stands in for the Maps SDK's UiSettings. The stand-in map draws no controls and takes no
 * gestures, so the switches change nothing.
 */
public final class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }
}
