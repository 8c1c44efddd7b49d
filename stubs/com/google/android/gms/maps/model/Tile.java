package com.google.android.gms.maps.model;

/**
 * Stands in for the Maps SDK's Tile: an encoded image of width x height pixels.
 */
public final class Tile {
    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
