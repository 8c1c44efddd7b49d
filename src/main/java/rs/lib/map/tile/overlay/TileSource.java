package rs.lib.map.tile.overlay;

/**
 * The image of one map tile (x, y at a zoom, in the web map tile scheme), as encoded bytes; null
 * when there is none.
 */
public interface TileSource {
    byte[] getTile(int x, int y, int zoom);
}
