package com.google.android.gms.maps.model;

/**
 * Stands in for the Maps SDK's TileOverlayOptions.
 */
public final class TileOverlayOptions {
    boolean visible = true;
    float transparency;
    TileProvider tileProvider;

    public TileOverlayOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    /**
     * Accepts any value; the Maps SDK throws outside [0, 1].
     */
    public TileOverlayOptions transparency(float transparency) {
        this.transparency = transparency;
        return this;
    }

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }
}
