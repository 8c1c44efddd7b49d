/*
 * Receives notice when a tile is requested by its params and when its TileData is ready.
 */
package rs.weather.radar.tile.cache2;

import rs.weather.radar.tile.TileParams;

public interface TileCallback {

    void onTileReady(TileData tileData);

    void onTileRequested(TileParams params);
}
