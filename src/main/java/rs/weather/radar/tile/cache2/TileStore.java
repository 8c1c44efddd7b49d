/*
 * Contract for storing, fetching and removing TileData by its params.
 */
package rs.weather.radar.tile.cache2;

import rs.weather.radar.tile.TileParams;

public interface TileStore {

    TileData getTile(TileParams params);

    void removeTile(TileParams params);

    void putTile(TileData data);
}
