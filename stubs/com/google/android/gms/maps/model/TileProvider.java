package com.google.android.gms.maps.model;

/**
 * Stands in for the Maps SDK's TileProvider. As in the SDK, the map calls it on a background
 * thread, for each tile (x, y at a zoom) of its visible region.
 */
public interface TileProvider {
    Tile getTile(int x, int y, int zoom);
}
