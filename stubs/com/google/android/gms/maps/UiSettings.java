package com.google.android.gms.maps;

/**
 * Stands in for the Maps SDK's UiSettings. The stand-in map draws no controls and takes no
 * gestures; it keeps the switches.
 */
public final class UiSettings {
    private boolean zoomControlsEnabled;
    private boolean rotateGesturesEnabled = true;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }
}
