package rs.weather.radar.tile.cache2;

import rs.weather.radar.tile.TileParams;

/**
 * Derives tiles at one zoom from a tile at a shallower zoom.
 */
public interface TileTransform {

    /**
     * Create new tile from existing one
     */
    TileData transformTile(TileParams params, TileData srcTileData) throws Throwable;

    /**
     * Creates the parent params based on current and requested zoom
     */
    TileParams paramsAtZoom(TileParams requestedParams, int zoom);
}
