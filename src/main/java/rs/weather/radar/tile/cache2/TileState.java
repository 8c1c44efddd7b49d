/*
 * Load states a TileData can be in, read by its isLoading, isLoaded and isError checks.
 */
package rs.weather.radar.tile.cache2;

public enum TileState {
    STATE_DEFAULT, STATE_LOADING, STATE_LOADED, STATE_ERROR
}
